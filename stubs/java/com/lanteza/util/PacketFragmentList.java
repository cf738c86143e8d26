// Replacement for a library of the media server: an ordered list of byte ranges that together make one payload
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int size = 0;

	public void addPacketFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	/** Total number of bytes in all fragments. */
	public int size()
	{
		return size;
	}

	public List<PacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/** The bytes of all fragments in order. Without copy, a single fragment that fills its whole buffer is returned as is. */
	public byte[] toByteArray(boolean copy)
	{
		if (!copy && fragments.size() == 1 && fragments.get(0).getOffset() == 0 && fragments.get(0).getLen() == fragments.get(0).getBuffer().length)
			return fragments.get(0).getBuffer();

		byte[] ret = new byte[size];
		int pos = 0;
		for (PacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
