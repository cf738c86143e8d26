package com.lanteza.wms.transcoder.model;

public class TranscoderNativeAudioResamplerParameters
{
	public int sampleRate = 0;
	public int channels = 0;

	public TranscoderNativeAudioResamplerParameters(int sampleRate, int channels, int channelMaskSource, int channelMaskDestination)
	{
		this.sampleRate = sampleRate;
		this.channels = channels;
	}
}
