package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * Decode-side settings of a template: source video and audio, the decode properties and the
 * decoder frame-size limits (0 = no limit).
 */
public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private WMSProperties properties = new WMSProperties();
	private long decoderFrameSizeWidthMax = 0;
	private long decoderFrameSizeHeightMax = 0;
	private long decoderFrameSizeWidthMin = 0;
	private long decoderFrameSizeHeightMin = 0;

	/**
	 * Runs last in the template load, once the decode properties are in.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Each key overrides the default of 0; a missing key keeps the current value.
		decoderFrameSizeWidthMax = properties.getPropertyLong("decoderFrameSizeWidthMax", decoderFrameSizeWidthMax);
		decoderFrameSizeHeightMax = properties.getPropertyLong("decoderFrameSizeHeightMax", decoderFrameSizeHeightMax);
		decoderFrameSizeWidthMin = properties.getPropertyLong("decoderFrameSizeWidthMin", decoderFrameSizeWidthMin);
		decoderFrameSizeHeightMin = properties.getPropertyLong("decoderFrameSizeHeightMin", decoderFrameSizeHeightMin);
		// Video and audio read their own keys from the same properties, so they must come after
		// those are loaded.
		video.init(this);
		audio.init(this);
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getDecoderFrameSizeWidthMax()
	{
		return decoderFrameSizeWidthMax;
	}

	public long getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}

	public long getDecoderFrameSizeWidthMin()
	{
		return decoderFrameSizeWidthMin;
	}

	public long getDecoderFrameSizeHeightMin()
	{
		return decoderFrameSizeHeightMin;
	}
}
