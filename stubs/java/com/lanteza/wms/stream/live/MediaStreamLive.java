// Stand-in for the media server: a live stream (it has no packetizers to start)
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamLive extends MediaStream
{
	public MediaStreamLive(MediaStreamMap streams)
	{
		super(streams);
	}

	public void initPacketizers()
	{
	}
}
