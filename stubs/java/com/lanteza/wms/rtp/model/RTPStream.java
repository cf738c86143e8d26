// Stand-in for the media server: a stream received over RTP, with its video and audio tracks (either may be null)
package com.lanteza.wms.rtp.model;

public class RTPStream
{
	private final RTPTrack videoTrack;
	private final RTPTrack audioTrack;

	public RTPStream(RTPTrack videoTrack, RTPTrack audioTrack)
	{
		this.videoTrack = videoTrack;
		this.audioTrack = audioTrack;
	}

	public RTPTrack getVideoTrack()
	{
		return videoTrack;
	}

	public RTPTrack getAudioTrack()
	{
		return audioTrack;
	}
}
