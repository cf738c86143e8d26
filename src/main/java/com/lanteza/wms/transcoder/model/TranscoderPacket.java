package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;

	/**
	 * Reads a record [8 timecode][8 timecodeOffset][4 frameType][4 n][n bytes] and returns the
	 * offset past it. The bytes are always copied, since buffer is read from index 0.
	 */
	public static int deserialize(TranscoderPacket packet, byte[] buf, int offset, boolean copy)
	{
		packet.timecode = BufferUtils.byteArrayToLong(buf, offset, 8);
		offset += 8;
		packet.timecodeOffset = BufferUtils.byteArrayToLong(buf, offset, 8);
		offset += 8;
		packet.frameType = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		int n = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		// A negative n throws NegativeArraySizeException here.
		packet.buffer = new byte[n];
		System.arraycopy(buf, offset, packet.buffer, 0, n);
		packet.len = n;
		// Example: 100 data bytes at offset 0 returns 124.
		return offset+n;
	}
}
