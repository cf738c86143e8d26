package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

/**
 * Server-wide transcoder context: where the hardware plugins live, the hardware description the
 * engine reports, and the session events the server is told about.
 */
public class TranscoderContextServer
{
	/**
	 * Guarded by this object's monitor through the synchronized getter and setter.
	 */
	private String hardwareInfoJSON = null;

	/**
	 * The QuickSync plugins sit in the "quicksync" folder under the native library folder.
	 */
	public String resolveQuickSyncPluginPath(String nativeLibPath)
	{
		// File joins with the platform separator. For example, "/opt/lib" gives
		// "/opt/lib/quicksync" on Unix, and a null nativeLibPath gives just "quicksync".
		return new File(nativeLibPath, "quicksync").getPath();
	}

	/**
	 * The VAAPI plugins sit in the "vaapi" folder under the native library folder.
	 */
	public String resolveVAAPIPluginPath(String nativeLibPath)
	{
		// Same joining rule as the QuickSync path, with the "vaapi" folder.
		return new File(nativeLibPath, "vaapi").getPath();
	}

	public synchronized String getHardwareInfoJSON()
	{
		return hardwareInfoJSON;
	}

	public synchronized void setHardwareInfoJSON(String hardwareInfoJSON)
	{
		this.hardwareInfoJSON = hardwareInfoJSON;
	}

	public void notifyTranscoderHardwareInspection()
	{
		WMSLoggerFactory.getLogger(TranscoderContextServer.class).info("TranscoderContextServer.notifyTranscoderHardwareInspection: Hardware inspection done");
	}

	public void notifyTranscoderSessionInit(LiveStreamTranscoder liveStreamTranscoder)
	{
		// getContextStr is called while the message is built, so a null liveStreamTranscoder
		// throws here.
		WMSLoggerFactory.getLogger(TranscoderContextServer.class).info("TranscoderContextServer.notifyTranscoderSessionInit[" + liveStreamTranscoder.getContextStr() + "]");
	}

	/**
	 * Told once the source frame size is known, before the session builds its native pipeline.
	 */
	public void notifyTranscoderSessionLoadBalance(LiveStreamTranscoder liveStreamTranscoder)
	{
		WMSLoggerFactory.getLogger(TranscoderContextServer.class).debug("TranscoderContextServer.notifyTranscoderSessionLoadBalance[" + liveStreamTranscoder.getContextStr() + "]");
	}
}
