// Stand-in for the media server: a track of an RTP stream (bitrate in bits/s, clock rate, SDP attributes)
package com.lanteza.wms.rtp.model;

public interface RTPTrack
{
	public int getBitrate();

	public int getTimescale();

	public String getTrackInfo(String name);
}
