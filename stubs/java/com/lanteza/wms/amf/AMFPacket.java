// Replacement for a library of the media server: an FLV-style packet (type 8 audio, 9 video, 15/18 data) with its tag body and timecode
package com.lanteza.wms.amf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AMFPacket
{
	private int type;
	private long absTimecode;
	private byte[] data;
	private int fill;
	private Map<String, IAMFPacketExtraData> extraData = null;

	/** An empty packet of size bytes, filled by addData. */
	public AMFPacket(int type, long absTimecode, int size)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = new byte[size];
		this.fill = 0;
	}

	/** A packet holding data (not copied), e.g. the body of an FLV tag. */
	public AMFPacket(int type, long absTimecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = data;
		this.fill = data.length;
	}

	/** Appends bytes after those already added, growing the packet if they do not fit. */
	public void addData(byte[] buf, int offset, int len)
	{
		if (fill + len > data.length)
			data = Arrays.copyOf(data, fill + len);
		System.arraycopy(buf, offset, data, fill, len);
		fill += len;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return data.length;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public Map<String, Object> extraDataClone()
	{
		return extraData == null ? null : new HashMap<String, Object>(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extraData)
	{
		return new HashMap<String, IAMFPacketExtraData>(extraData);
	}
}
