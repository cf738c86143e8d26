// Replacement for a library of the media server: MPEG-2 video sequence headers (ISO/IEC 13818-2)
package com.lanteza.wms.media.mpeg2;

import java.util.Arrays;

import com.lanteza.wms.media.model.BitReader;

public class MPEG2Utils
{
	private static final double[] FRAME_RATES = {0, 24000 / 1001.0, 24, 25, 30000 / 1001.0, 30, 50, 60000 / 1001.0, 60};
	private static final int[][] DISPLAY_ASPECT = {{0, 0}, {0, 0}, {4, 3}, {16, 9}, {221, 100}};

	/** Position of the next start code prefix 00 00 01 in [from, to), or -1. */
	public static int findStartCode(byte[] buf, int from, int to)
	{
		for (int i = from; i + 3 < to; i++)
		{
			if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1)
				return i;
		}
		return -1;
	}

	private static int findStartCode(byte[] buf, int from, int to, int code)
	{
		for (int pos = findStartCode(buf, from, to); pos >= 0; pos = findStartCode(buf, pos + 3, to))
		{
			if ((buf[pos + 3] & 0xFF) == code)
				return pos;
		}
		return -1;
	}

	/** Decodes the sequence header (00 00 01 B3) and its sequence extension; null on failure. */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buf, int offset, int len)
	{
		int end = offset + len;
		int pos = findStartCode(buf, offset, end, 0xB3);
		if (pos < 0)
			return null;
		try
		{
			MPEG2CodecConfigInfo info = new MPEG2CodecConfigInfo();
			BitReader r = new BitReader(buf, pos + 4, end - pos - 4);
			info.frameWidth = r.bits(12);
			info.frameHeight = r.bits(12);
			int aspect = r.bits(4);
			int rateCode = r.bits(4);
			int rateN = 0, rateD = 0;
			int ext = findStartCode(buf, pos + 4, end, 0xB5);
			if (ext >= 0 && ext + 10 <= end && ((buf[ext + 4] >> 4) & 0x0F) == 1) // sequence_extension
			{
				BitReader e = new BitReader(buf, ext + 4, end - ext - 4);
				e.skip(5); // extension id, profile_and_level escape bit
				info.profile = e.bits(3);
				info.level = e.bits(4);
				e.skip(3); // progressive_sequence, chroma_format
				info.frameWidth |= e.bits(2) << 12;
				info.frameHeight |= e.bits(2) << 12;
				e.skip(12 + 1 + 8 + 1); // bit rate, marker, vbv buffer, low_delay
				rateN = e.bits(2);
				rateD = e.bits(5);
			}
			if (rateCode < FRAME_RATES.length)
				info.frameRate = FRAME_RATES[rateCode] * (rateN + 1) / (rateD + 1);
			info.displayWidth = info.frameWidth;
			info.displayHeight = info.frameHeight;
			if (aspect >= 2 && aspect < DISPLAY_ASPECT.length)
				info.displayWidth = info.frameHeight * DISPLAY_ASPECT[aspect][0] / DISPLAY_ASPECT[aspect][1];
			return info.frameWidth > 0 && info.frameHeight > 0 ? info : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** The sequence header with its extensions and user data found in a frame, or null. */
	public static byte[] extractCodecBytes(byte[] frame)
	{
		int start = findStartCode(frame, 0, frame.length, 0xB3);
		if (start < 0)
			return null;
		int end = findStartCode(frame, start + 4, frame.length);
		while (end >= 0 && (frame[end + 3] == (byte)0xB5 || frame[end + 3] == (byte)0xB2))
			end = findStartCode(frame, end + 4, frame.length);
		return Arrays.copyOfRange(frame, start, end < 0 ? frame.length : end);
	}
}
