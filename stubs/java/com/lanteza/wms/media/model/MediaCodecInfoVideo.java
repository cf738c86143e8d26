// Replacement for a library of the media server: what is known of a video stream's codec
package com.lanteza.wms.media.model;

public class MediaCodecInfoVideo implements ICodecConfigInfoVideo
{
	private int codecId = -1;
	private int codecVersion = 0;
	private int videoProfile = 0;
	private int videoLevel = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private double frameRate = 0;
	private byte[] codecConfig = null;

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getCodecVersion()
	{
		return codecVersion;
	}

	public void setCodecVersion(int codecVersion)
	{
		this.codecVersion = codecVersion;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	/** The coded picture size, the same as the video width and height. */
	public int getFrameWidth()
	{
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public String toString()
	{
		return "{MediaCodecInfoVideo: codecId:" + codecId + ", version:" + codecVersion + ", profile:" + videoProfile + ", level:" + videoLevel + ", frameSize:" + videoWidth + "x" + videoHeight + ", displaySize:" + displayWidth + "x" + displayHeight + ", frameRate:" + frameRate + ", configBytes:" + (codecConfig == null ? 0 : codecConfig.length) + "}";
	}
}
