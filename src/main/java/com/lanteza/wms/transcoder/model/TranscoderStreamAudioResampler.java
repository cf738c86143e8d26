package com.lanteza.wms.transcoder.model;

/**
 * Resample settings of a decoder source or an encoder destination; off by default.
 */
public class TranscoderStreamAudioResampler
{
	private boolean enable = false;
	/**
	 * Used when the resampler is enabled with no explicit values: 48000 Hz, 2 channels.
	 */
	private int sampleRate = 48000;
	private int channels = 2;
	private int channelMaskSource = 0;
	private int channelMaskDestination = 0;

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getChannelMaskSource()
	{
		return channelMaskSource;
	}

	public void setChannelMaskSource(int channelMaskSource)
	{
		this.channelMaskSource = channelMaskSource;
	}

	public int getChannelMaskDestination()
	{
		return channelMaskDestination;
	}

	public void setChannelMaskDestination(int channelMaskDestination)
	{
		this.channelMaskDestination = channelMaskDestination;
	}
}
