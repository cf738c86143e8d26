package com.lanteza.wms.transcoder.model;

public class TranscoderNativeAudioFrame
{
	public long decoderNextFrame = 0;
	public long timecode = 0;
	public int sampleRate = 0;
	public int channels = 0;
	public int sampleCount = 0;
}
