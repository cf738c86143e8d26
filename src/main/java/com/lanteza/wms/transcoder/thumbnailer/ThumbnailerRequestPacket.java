package com.lanteza.wms.transcoder.thumbnailer;

import java.nio.ByteBuffer;

/**
 * One compressed video frame of a thumbnail request; the engine reads the fields.
 */
public class ThumbnailerRequestPacket
{
	public ByteBuffer data = null;
	public long timecode = 0;
	public long timecodeOffset = 0;

	public ThumbnailerRequestPacket(ByteBuffer data, int type, long timecode, long timecodeOffset)
	{
		this.data = data;
		this.timecode = timecode;
		this.timecodeOffset = timecodeOffset;
	}
}
