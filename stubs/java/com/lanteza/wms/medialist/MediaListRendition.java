// Stand-in for the media server: one rendition of a media list (a stream name group member)
package com.lanteza.wms.medialist;

public class MediaListRendition
{
	public void setName(String name)
	{
	}

	public void setTitle(String title)
	{
	}

	public void setType(int type)
	{
	}

	public void setBitrateTotal(int bitrateTotal)
	{
	}

	public void setBitrateAudio(int bitrateAudio)
	{
	}

	public void setBitrateVideo(int bitrateVideo)
	{
	}

	public void setBitrateVideoPeak(int bitrateVideoPeak)
	{
	}

	public void setVideoCodecId(String videoCodecId)
	{
	}

	public void setAudioCodecId(String audioCodecId)
	{
	}

	public void setAudioOnly(boolean audioOnly)
	{
	}

	public void setVideoOnly(boolean videoOnly)
	{
	}

	public void setWidth(int width)
	{
	}

	public void setHeight(int height)
	{
	}
}
