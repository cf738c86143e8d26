// Replacement for a library of the media server: sanity check of a Speex packet
package com.lanteza.wms.media.speex;

public class SpeexUtils
{
	/**
	 * A Speex packet begins with a narrowband frame: a wideband bit of 0 and a 4-bit mode, 0 to 8 for
	 * speech, 13 and 14 for in-band signalling and 15 for the terminator.
	 */
	public static boolean validatePacket(byte[] buf, int offset, int len)
	{
		if (len <= 0 || (buf[offset] & 0x80) != 0)
			return false;
		int mode = (buf[offset] >> 3) & 0x0F;
		return mode <= 8 || mode >= 13;
	}
}
