// Stand-in for the media server: a track of an RTP stream (bitrate in bits/s, clock rate, SDP attributes)
package com.lanteza.wms.rtp.model;

import java.util.Map;

public class RTPTrack
{
	private final int bitrate;
	private final int timescale;
	private final Map<String, String> trackInfo;

	public RTPTrack(int bitrate, int timescale, Map<String, String> trackInfo)
	{
		this.bitrate = bitrate;
		this.timescale = timescale;
		this.trackInfo = trackInfo;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public String getTrackInfo(String name)
	{
		return trackInfo.get(name);
	}
}
