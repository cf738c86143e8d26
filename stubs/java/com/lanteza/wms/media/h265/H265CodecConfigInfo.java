// Replacement for a library of the media server: what an H.265 config record and its SPS say about the picture
package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H265CodecConfigInfo implements ICodecConfigInfoVideo
{
	int profile = 0;
	int level = 0;
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	double frameRate = 0;
	int nalUnitLen = 4;
	// what a config record built from the SPS needs
	int chromaFormat = 1;
	int bitDepthLumaMinus8 = 0;
	int bitDepthChromaMinus8 = 0;
	int maxSubLayersMinus1 = 0;
	int temporalIdNesting = 0;

	/** general_profile_idc, e.g. 1 Main, 2 Main 10. */
	public int getProfile()
	{
		return profile;
	}

	/** general_level_idc, 30 times the level, e.g. 93 for 3.1. */
	public int getLevel()
	{
		return level;
	}

	/** The picture size after the conformance window. */
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/** From avgFrameRate of the config record; 0 if it does not say. */
	public double getFrameRate()
	{
		return frameRate;
	}

	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public String toStringMetadata()
	{
		return "{H265CodecConfigInfo: profile:" + profile + ", level:" + (level / 30.0) + ", frameSize:" + frameWidth + "x" + frameHeight + ", displaySize:" + displayWidth + "x" + displayHeight + ", frameRate:" + frameRate + "}";
	}
}
