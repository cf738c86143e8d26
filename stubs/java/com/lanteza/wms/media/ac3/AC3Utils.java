// Replacement for a library of the media server: AC-3 sync frame headers (ATSC A/52) and their config bytes
package com.lanteza.wms.media.ac3;

import com.lanteza.wms.media.model.BitReader;

public class AC3Utils
{
	private static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	private static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};

	/** Decodes the header of the first AC-3 sync frame (0x0B77) in the range; null if there is none. */
	public static AC3Frame decodeAC3Frame(byte[] buf, int offset, int len)
	{
		for (int i = offset; i + 8 <= offset + len; i++)
		{
			if (buf[i] != 0x0B || buf[i + 1] != 0x77)
				continue;
			BitReader r = new BitReader(buf, i + 4, offset + len - i - 4);
			AC3Frame frame = new AC3Frame();
			frame.fscod = r.bits(2);
			frame.frmsizecod = r.bits(6);
			frame.bsid = r.bits(5);
			frame.bsmod = r.bits(3);
			frame.acmod = r.bits(3);
			if (frame.fscod == 3 || frame.bsid > 10 || frame.frmsizecod > 37)
				continue;
			if ((frame.acmod & 1) != 0 && frame.acmod != 1)
				r.skip(2); // cmixlev
			if ((frame.acmod & 4) != 0)
				r.skip(2); // surmixlev
			if (frame.acmod == 2)
				r.skip(2); // dsurmod
			frame.lfeon = r.bits(1);
			frame.sampleRate = SAMPLE_RATES[frame.fscod];
			frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
			return frame;
		}
		return null;
	}

	/** The 3 bytes of the AC3SpecificBox (dac3) of ETSI TS 102 366 for the frame. */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		int bits = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | ((frame.frmsizecod >> 1) << 5);
		return new byte[] {(byte)(bits >> 16), (byte)(bits >> 8), (byte)bits};
	}
}
