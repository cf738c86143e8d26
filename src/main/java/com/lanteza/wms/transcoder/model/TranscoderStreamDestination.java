package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * One output rendition (an Encode of the template): its name, output stream name, enable flag,
 * properties and the video, audio and data tracks. Every destination has a data track, so the
 * source's data packets and the rebuilt onMetaData reach its output.
 */
public class TranscoderStreamDestination
{
	/**
	 * Handed out through getLock for callers to synchronize on; no method in this class takes it.
	 */
	private Object lock = new Object();
	private String name = null;
	private String streamName = null;
	/**
	 * Enabled by default. A disabled destination is left out of the encode counts and makes any
	 * name group holding it not ready.
	 */
	private boolean enable = true;
	private WMSProperties properties = new WMSProperties();
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationData data = null;

	public TranscoderStreamDestination()
	{
		// Created in the constructor, so getData is never null. getVideo and getAudio stay null
		// until addVideo or addAudio is called.
		data = new TranscoderStreamDestinationData(this);
		// init runs while name, streamName, video and audio are still unset.
		data.init(this);
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		// A second call replaces the track and drops the earlier one.
		video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	public TranscoderStreamDestinationAudio addAudio()
	{
		audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	/**
	 * True when the destination has no video track or its codec is -2.
	 */
	public boolean isVideoDisable()
	{
		return video == null || video.isDisable();
	}

	/**
	 * A missing audio track counts as disabled.
	 */
	public boolean isAudioDisable()
	{
		return audio == null || audio.isDisable();
	}

	public boolean isVideoPassThru()
	{
		// A missing track is never pass-through, so it counts as disabled and not as passed
		// through.
		return video != null && video.isPassThrough();
	}

	public boolean isAudioPassThru()
	{
		return audio != null && audio.isPassThrough();
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "{TranscoderStreamDestination: name=\"" + name + "\", streamName=\"" + streamName + "\", enable=" + enable + ", video=" + video + ", audio=" + audio + "}";
	}
}
