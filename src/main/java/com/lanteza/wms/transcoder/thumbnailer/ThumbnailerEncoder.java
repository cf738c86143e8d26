/*
 * Wraps one native transcoder session that decodes a video frame for a thumbnail request, and
 * tracks whether the pool in ThumbnailerContext has it checked out. The constructor creates and
 * initializes the native instance. After that, generateThumbnail calls into the native session and
 * then drains its log statements into the server log. The context calls activate and deactivate
 * under its own lock when it hands the encoder out or takes it back, and release returns it
 * through releaseEncoder. A private lock guards running and active, so other threads can read
 * these flags.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumbnailerEncoder
{
	private final static Class<ThumbnailerEncoder> CLASS = ThumbnailerEncoder.class;
	@SuppressWarnings("unused")
	private final static String CLASSNAME = "ThumbnailerEncoder";

	/**
	 * Only shutdown sets this to false; nothing here sets it back to true.
	 */
	private boolean running = true;
	private boolean active = false;
	private Object lock = new Object();
	/**
	 * Handle returned by createInstance; 0 means the native session could not be created, and the
	 * value is passed unchanged to every later native call.
	 */
	private long nativeObj = 0;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	/**
	 * Maps keys of the form "contextType:contextIndex", such as "2:0", to names that are appended
	 * to log context names; reads synchronize on the map itself.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private ThumbnailerContext context = null;

	public ThumbnailerEncoder(ThumbnailerContext context)
	{
		this.context = context;
		initNative();
	}
	
	public void release()
	{
		// Hands this encoder back to the context pool, which deactivates it and either queues it
		// for reuse or shuts it down if the context is closing.
		context.releaseEncoder(this);
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			active = false;
			running = false;
		}
	}
	
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return running;
		}
	}
	
	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}
	
	public void activate()
	{
		synchronized(lock)
		{
			this.active = true;
		}
	}

	public void doNativeLogging()
	{
		List<TranscoderLogStatement> tmpLogStatements = new ArrayList<TranscoderLogStatement>();
		// Fills the list with pending native log statements; if it comes back empty, nothing is
		// logged.
		nativeSession.getLogStatements(nativeObj, tmpLogStatements);
		if (tmpLogStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logstatement : tmpLogStatements)
			{
				String contextName = "global";
				// A negative contextType keeps the name "global"; otherwise the name becomes
				// "transcoderVOD", plus ":value" when the map holds an entry for the key.
				if (logstatement.contextType >= 0)
				{
					contextName = "transcoderVOD";
					String contextVal = null;
					String key = String.valueOf(logstatement.contextType) + ":" + String.valueOf(logstatement.contextIndex);
					synchronized(logContextMap)
					{
						contextVal = logContextMap.get(key);
					}
		
					if (contextVal != null)
						contextName = contextName + ":" + contextVal;
				}
				// The {context} placeholder is replaced and a JNI: prefix is added, so "{context}
				// open" with contextType -1 becomes "JNI:global open".
				logstatement.statement = "JNI:" + logstatement.statement.replace("{context}", contextName);

				// Levels 1 to 5 map to debug through fatal; a statement with any other level is
				// dropped silently.
				switch (logstatement.level)
				{
					case 1:
						logger.debug(logstatement.statement);
						break;
					case 2:
						logger.info(logstatement.statement);
						break;
					case 3:
						logger.warn(logstatement.statement);
						break;
					case 4:
						logger.error(logstatement.statement);
						break;
					case 5:
						logger.fatal(logstatement.statement);
						break;
				}
			}
		}
	}

	private void initNative()
	{
		try
		{
			nativeObj = nativeSession.createInstance();
			// Log statements from createInstance are flushed right away, even when creation
			// failed.
			doNativeLogging();

			if (nativeObj == 0)
				WMSLoggerFactory.getLogger(CLASS).warn("ThumbnailerEncoder.initNative: Could not create native TranscodingSession.");
			else
			{
				TranscoderLongByReference challenge = null;

				String s = (String) MediaStreamBase.sinfo.get("s");
				byte[] k = ((BigInteger) MediaStreamBase.sinfo.get("k")).toByteArray();
				String buf = RTMPRequestAdapter.fS(k, s);
				// Only when the decoded string holds the expected entry is the native license
				// challenge fetched and answered before initInstance.
				if (buf.indexOf("s" + ((String) MediaStreamBase.sinfo.get("slp")) + "=" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, challenge);

					String hex = RTMPRequestAdapter.fN(ModuleConnect.getN(149));
					byte[] tmpKey = BufferUtils.decodeHexString(hex);
					byte[] tmpChallenge = BufferUtils.longToByteArray(challenge.value);
					int pos1 = ((int) tmpChallenge[3]) & 0xFF;
					int pos2 = ((int) tmpChallenge[5]) & 0xFF;
					// Each of the 8 challenge bytes is XORed twice; with pos1 = 2 and pos2 = 0,
					// byte 2 takes key[0] at i = 0 and key[8] at i = 8. The key must be at least
					// 16 bytes long.
					for (int i = 0; i < 16; i++)
						tmpChallenge[(pos1 + i) % 8] ^= tmpKey[(pos2 + i) % 16];
					challenge.value = BufferUtils.byteArrayToLong(tmpChallenge);
					nativeSession.setLicenseResponse(nativeObj, challenge.value);
				}

				// Runs for any nonzero handle, whether or not the challenge step ran.
				nativeSession.initInstance(nativeObj);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("ThumbnailerEncoder.initNative ", e);
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			this.active = false;
		}
	}
	
	public long generateThumbnail(ThumbnailerRequest request, ThumbnailerResponse response)
	{
		// Stays -1 if the native call throws; otherwise the native return code is passed back
		// unchanged.
		long rc = -1;
		
		try
		{
			rc = nativeSession.thumbnailerGetVideoFrame(nativeObj, request, response);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("ThumbnailerEncoder.generateThumbnail ", e);
		}

		return rc;		
	}
	
}
