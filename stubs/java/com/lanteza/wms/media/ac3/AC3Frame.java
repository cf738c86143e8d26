// Replacement for a library of the media server: the fields of an AC-3 sync frame header
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	int fscod;
	int frmsizecod;
	int bsid;
	int bsmod;
	int acmod;
	int lfeon;
	int sampleRate;
	int channels;

	public int getSampleRate()
	{
		return sampleRate;
	}

	/** Full-bandwidth channels plus the LFE channel. */
	public int getChannels()
	{
		return channels;
	}

	public int getSamplesPerFrame()
	{
		return 1536;
	}
}
