package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Records the codecs and implementations a worker decodes and encodes with, for usage
 * reporting; a change is logged at debug level. Codec -1 means none yet.
 */
public class TranscoderUsageTracker
{
	private int decodeVideo = -1;
	private int decodeVideoImplementation = -1;
	private int encodeVideo = -1;
	private int encodeVideoImplementation = -1;
	private int decodeAudio = -1;
	private int encodeAudio = -1;

	/**
	 * Returns the new value so each setter can assign and log in one step. Only a change is
	 * logged, so repeating the same value stays quiet.
	 */
	private int report(String what, int oldValue, int newValue)
	{
		if (oldValue != newValue)
			WMSLoggerFactory.getLogger(TranscoderUsageTracker.class).debug("TranscoderUsageTracker: " + what + ": " + newValue);
		return newValue;
	}

	/**
	 * Synchronized on the tracker, so another setter cannot split the compare and the assign.
	 */
	public synchronized void setDecodeVideo(int codec)
	{
		decodeVideo = report("decodeVideo", decodeVideo, codec);
	}

	public synchronized void setDecodeVideoImplementation(int implementation)
	{
		decodeVideoImplementation = report("decodeVideoImplementation", decodeVideoImplementation, implementation);
	}

	public synchronized void setEncodeVideo(int codec)
	{
		encodeVideo = report("encodeVideo", encodeVideo, codec);
	}

	public synchronized void setEncodeVideoImplementation(int implementation)
	{
		encodeVideoImplementation = report("encodeVideoImplementation", encodeVideoImplementation, implementation);
	}

	public synchronized void setDecodeAudio(int codec)
	{
		decodeAudio = report("decodeAudio", decodeAudio, codec);
	}

	public synchronized void setEncodeAudio(int codec)
	{
		encodeAudio = report("encodeAudio", encodeAudio, codec);
	}
}
