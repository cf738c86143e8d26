package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Decode-side audio settings: decoder parameters, resampler, channel and rate overrides (0 = off)
 * and logging flags.
 */
public class TranscoderStreamSourceAudio
{
	/**
	 * Only logStop is guarded; it changes while decoding. The other fields are set in init or by
	 * the loader.
	 */
	private Object lock = new Object();
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private TranscoderStreamAudioResampler resampler = new TranscoderStreamAudioResampler();
	private int implementation = 0;
	private long scaleChannels = 0;
	private long scaleSampleRate = 0;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;

	public void init(TranscoderStreamSource source)
	{
		WMSProperties props = source.getProperties();
		logDecodingParameters = props.getPropertyBoolean("logAudioDecodingParameters", logDecodingParameters);
		// A key missing from the template keeps the default of 0, which means off.
		scaleChannels = props.getPropertyLong("audioScaleChannels", scaleChannels);
		scaleSampleRate = props.getPropertyLong("audioScaleSampleRate", scaleSampleRate);
	}

	/**
	 * The live map that the template loader fills.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamAudioResampler getResampler()
	{
		return resampler;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public long getScaleChannels()
	{
		return scaleChannels;
	}

	public long getScaleSampleRate()
	{
		return scaleSampleRate;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	/**
	 * Set once the decoder start was logged, so its stop is logged too.
	 */
	public boolean isLogStop()
	{
		synchronized(lock)
		{
			return logStop;
		}
	}

	public void setLogStop(boolean logStop)
	{
		synchronized(lock)
		{
			this.logStop = logStop;
		}
	}
}
