// Replacement for a library of the media server: a video frame as start-code (Annex B) byte ranges
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragment;

public class CupertinoTransportStreamVideoFrameResult
{
	public List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/** Total bytes of the fragments. */
	public int fragSize = 0;

	void add(byte[] buf, int offset, int len)
	{
		pendingFragments.add(new PacketFragment(buf, offset, len));
		fragSize += len;
	}
}
