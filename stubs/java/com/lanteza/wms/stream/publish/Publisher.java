// Stand-in for the media server: publishes a live stream under a name and writes packets into it, one packet per start/add call
package com.lanteza.wms.stream.publish;

import java.util.Map;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;

public class Publisher
{
	private final IApplicationInstance appInstance;
	private MediaStreamLive stream = null;
	private boolean published = false;
	// a packet begun by a start...Data call, written to the stream once its bytes are all in
	private AMFPacket pending = null;
	private int pendingLeft = 0;

	private Publisher(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		return new Publisher(appInstance);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setFileExtension(String fileExtension)
	{
	}

	public void setStreamType(String streamType)
	{
	}

	public void createStream()
	{
		stream = new MediaStreamLive(appInstance.getStreams());
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void publish(String name)
	{
		stream.setName(name);
		appInstance.getStreams().add(stream);
		published = true;
		stream.startLiveStreamTranscoder();
	}

	public void unpublish()
	{
		if (published)
		{
			stream.shutdownLiveStreamTranscoders();
			appInstance.getStreams().remove(stream);
		}
		published = false;
	}

	/**
	 * Unpublishes and closes the stream; its packets stay readable.
	 */
	public void close()
	{
		unpublish();
		if (stream != null)
			stream.close();
	}

	public synchronized void startVideoData(int len, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		start(9, len, timecode);
	}

	public synchronized void startAudioData(int len, long timecode)
	{
		start(8, len, timecode);
	}

	public synchronized void startAudioData(int len, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		start(8, len, timecode);
	}

	public synchronized void startDataData(int len, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		start(18, len, timecode);
	}

	public synchronized void addVideoDataInc(byte[] buffer, int offset, int len)
	{
		addInc(buffer, offset, len);
	}

	public synchronized void addAudioDataInc(byte[] buffer, int offset, int len)
	{
		addInc(buffer, offset, len);
	}

	public synchronized void addDataDataInc(byte[] buffer, int offset, int len)
	{
		addInc(buffer, offset, len);
	}

	public synchronized void addVideoData(byte[] buffer, int offset, int len, long timecode)
	{
		start(9, len, timecode);
		addInc(buffer, offset, len);
	}

	public synchronized void addAudioData(byte[] buffer, int offset, int len, long timecode)
	{
		start(8, len, timecode);
		addInc(buffer, offset, len);
	}

	public synchronized void addDataData(byte[] buffer, int len, long timecode)
	{
		start(18, len, timecode);
		addInc(buffer, 0, len);
	}

	private void start(int type, int len, long timecode)
	{
		pending = new AMFPacket(type, timecode, len);
		pendingLeft = len;
		if (len == 0)
			addInc(null, 0, 0);
	}

	private void addInc(byte[] buffer, int offset, int len)
	{
		if (pending == null)
			return;
		if (len > 0)
			pending.addData(buffer, offset, len);
		pendingLeft -= len;
		if (pendingLeft <= 0)
		{
			stream.addPacket(pending);
			pending = null;
		}
	}
}
