// Replacement for a library of the media server: a range of bytes in a buffer
package com.lanteza.util;

public class PacketFragment implements IPacketFragment
{
	private byte[] buffer;
	private int offset;
	private int len;

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
