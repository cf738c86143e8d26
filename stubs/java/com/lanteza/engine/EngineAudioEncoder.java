// Stand-in for the native transcoder engine: an AAC encoder giving ADTS frames of 1024 samples for the rate and channels set
package com.lanteza.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderPacket;

class EngineAudioEncoder
{
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	private static final int SAMPLES_PER_FRAME = 1024;

	int sampleRate = 0;
	int channels = 0;
	long bitrate = 96000;
	Map<Integer, TranscoderNativeParameterValue> parameters = new HashMap<Integer, TranscoderNativeParameterValue>();
	boolean initialized = false;

	private int rateIndex = -1;
	private long firstSample = -1;
	private long framesOut = 0;
	private double samplesPending = 0;

	/**
	 * False unless the rate is an ADTS rate and there are 1 to 7 channels.
	 */
	boolean initialize()
	{
		rateIndex = -1;
		for(int i=0; i<SAMPLE_RATES.length; i++)
		{
			if (SAMPLE_RATES[i] == sampleRate)
				rateIndex = i;
		}
		initialized = rateIndex >= 0 && channels >= 1 && channels <= 7;
		return initialized;
	}

	/**
	 * Takes a decoded buffer (sampleCount samples at bufferRate from timecode ms) and appends a
	 * packet for every 1024 samples at the encoder's rate; packet timecodes count samples.
	 */
	void addSamples(long timecode, int sampleCount, int bufferRate, int[] level, List<TranscoderPacket> out)
	{
		if (firstSample < 0)
			firstSample = timecode*sampleRate/1000;
		samplesPending += (double)sampleCount*sampleRate/bufferRate;
		int payloadSize = (int)Math.max(8, bitrate*SAMPLES_PER_FRAME/sampleRate/8);
		while(samplesPending >= SAMPLES_PER_FRAME)
		{
			byte[] frame = new EngineBits().u(12, 0xFFF).u(1, 0).u(2, 0).u(1, 1).u(2, 1).u(4, rateIndex).u(1, 0).u(3, channels).u(4, 0)
				.u(13, 7+payloadSize).u(11, 0x7FF).u(2, 0).toBytes();
			TranscoderPacket packet = new TranscoderPacket();
			packet.buffer = new byte[7+payloadSize];
			System.arraycopy(frame, 0, packet.buffer, 0, 7);
			for(int i=0; i<payloadSize; i++)
				packet.buffer[7+i] = (byte)(level[i%3] | 1);
			packet.len = packet.buffer.length;
			packet.timecode = firstSample+framesOut*SAMPLES_PER_FRAME;
			packet.frameType = 1;
			out.add(packet);
			framesOut++;
			samplesPending -= SAMPLES_PER_FRAME;
		}
	}
}
