// Replacement for a library of the media server: what an AAC AudioSpecificConfig or ADTS header says
package com.lanteza.wms.media.aac;

public class AACFrame
{
	int profileObjectType = 0;
	int extendedObjectType = 0;
	int sampleRate = 0;
	int channels = 0;
	int sampleCount = 1024;

	/** The audio object type of the core coder, e.g. 2 for AAC LC. */
	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	/** 5 when SBR is signalled, 29 when SBR and PS are, else 0. */
	public int getExtendedObjectType()
	{
		return extendedObjectType;
	}

	/** The output rate: with SBR, the rate of the extension. */
	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	/** Output samples per channel of one frame. */
	public int getSampleCount()
	{
		return sampleCount;
	}

	public String toString()
	{
		String profile = AACUtils.profileObjectTypeToString(extendedObjectType > 0 ? extendedObjectType : profileObjectType);
		return "{AACFrame: profile:" + profile + ", sampleRate:" + sampleRate + ", channels:" + channels + ", sampleCount:" + sampleCount + "}";
	}
}
