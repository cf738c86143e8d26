// Stand-in for the media server: a stream received over RTP, with its video and audio tracks (either may be null)
package com.lanteza.wms.rtp.model;

public interface RTPStream
{
	public RTPTrack getVideoTrack();

	public RTPTrack getAudioTrack();
}
