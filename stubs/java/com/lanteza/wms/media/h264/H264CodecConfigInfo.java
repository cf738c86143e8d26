// Replacement for a library of the media server: what an H.264 SPS says about the picture
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;
	int nalUnitLen = 4;

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	/** Bytes of the length in front of each NAL unit of a frame. */
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public String toStringMetadata()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + ", level:" + H264Utils.levelIDCToString(levelIDC) + ", frameSize:" + width + "x" + height + ", displaySize:" + displayWidth + "x" + displayHeight + ", frameRate:" + frameRate + "}";
	}
}
