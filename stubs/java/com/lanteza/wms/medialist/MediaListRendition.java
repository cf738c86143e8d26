// Stand-in for the media server: one rendition of a media list (a stream name group member)
package com.lanteza.wms.medialist;

public class MediaListRendition
{
	private String name = null;
	private String title = null;
	private int type = 0;
	private int bitrateTotal = 0;
	private int bitrateAudio = 0;
	private int bitrateVideo = 0;
	private int bitrateVideoPeak = 0;
	private String videoCodecId = null;
	private String audioCodecId = null;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private int width = 0;
	private int height = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		this.bitrateTotal = bitrateTotal;
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public void setBitrateVideoPeak(int bitrateVideoPeak)
	{
		this.bitrateVideoPeak = bitrateVideoPeak;
	}

	public void setVideoCodecId(String videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(String audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public void setAudioOnly(boolean audioOnly)
	{
		this.audioOnly = audioOnly;
	}

	public void setVideoOnly(boolean videoOnly)
	{
		this.videoOnly = videoOnly;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
}
