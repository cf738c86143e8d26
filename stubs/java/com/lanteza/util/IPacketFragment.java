// Replacement for a library of the media server: a range of bytes in a buffer
package com.lanteza.util;

public interface IPacketFragment
{
	public byte[] getBuffer();

	public int getOffset();

	public int getLen();
}
