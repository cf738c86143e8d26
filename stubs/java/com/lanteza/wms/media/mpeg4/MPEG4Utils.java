// Replacement for a library of the media server: MPEG-4 Part 2 visual object sequence and VOL headers (ISO/IEC 14496-2)
package com.lanteza.wms.media.mpeg4;

import java.util.Arrays;

import com.lanteza.wms.media.model.BitReader;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;

public class MPEG4Utils
{
	private static final int[][] PIXEL_ASPECT = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isVOL(byte code)
	{
		return (code & 0xF0) == 0x20;
	}

	/** Decodes the VOL header (00 00 01 2x), with the profile and level of a VOS header in front; null on failure. */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buf, int offset, int len)
	{
		int end = offset + len;
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int vol = -1;
		for (int pos = MPEG2Utils.findStartCode(buf, offset, end); pos >= 0 && vol < 0; pos = MPEG2Utils.findStartCode(buf, pos + 3, end))
		{
			if (buf[pos + 3] == (byte)0xB0 && pos + 4 < end) // visual_object_sequence: profile_and_level_indication
			{
				info.profile = (buf[pos + 4] >> 4) & 0x0F;
				info.level = buf[pos + 4] & 0x0F;
			}
			else if (isVOL(buf[pos + 3]))
				vol = pos;
		}
		if (vol < 0)
			return null;
		try
		{
			BitReader r = new BitReader(buf, vol + 4, end - vol - 4);
			r.skip(1 + 8); // random_accessible_vol, video_object_type_indication
			int verid = 1;
			if (r.flag()) // is_object_layer_identifier
			{
				verid = r.bits(4);
				r.skip(3);
			}
			int aspect = r.bits(4);
			int parWidth = 1, parHeight = 1;
			if (aspect == 15)
			{
				parWidth = r.bits(8);
				parHeight = r.bits(8);
			}
			else if (aspect < PIXEL_ASPECT.length)
			{
				parWidth = PIXEL_ASPECT[aspect][0];
				parHeight = PIXEL_ASPECT[aspect][1];
			}
			if (r.flag()) // vol_control_parameters
			{
				r.skip(2 + 1); // chroma_format, low_delay
				if (r.flag()) // vbv_parameters
					r.skip(79);
			}
			int shape = r.bits(2);
			if (shape == 3 && verid != 1)
				r.skip(4);
			r.skip(1);
			int resolution = r.bits(16);
			r.skip(1);
			if (r.flag()) // fixed_vop_rate
			{
				int increment = r.bits(Math.max(1, 32 - Integer.numberOfLeadingZeros(resolution - 1)));
				if (increment > 0)
					info.frameRate = resolution / (double)increment;
			}
			if (shape != 0) // only a rectangular VOL carries its size
				return null;
			r.skip(1);
			info.frameWidth = r.bits(13);
			r.skip(1);
			info.frameHeight = r.bits(13);
			if (parWidth <= 0 || parHeight <= 0)
				parWidth = parHeight = 1;
			info.displayWidth = parWidth > parHeight ? info.frameWidth * parWidth / parHeight : info.frameWidth;
			info.displayHeight = parHeight > parWidth ? info.frameHeight * parHeight / parWidth : info.frameHeight;
			return info;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** The headers in front of the first VOP or GOV of a frame (VOS, VO, VOL), or null without a VOL. */
	public static byte[] extractCodecBytes(byte[] frame)
	{
		int start = -1;
		boolean hasVOL = false;
		for (int pos = MPEG2Utils.findStartCode(frame, 0, frame.length); pos >= 0; pos = MPEG2Utils.findStartCode(frame, pos + 3, frame.length))
		{
			byte code = frame[pos + 3];
			if (code == (byte)0xB3 || code == (byte)0xB6)
				return hasVOL ? Arrays.copyOfRange(frame, start, pos) : null;
			if (start < 0 && (code == (byte)0xB0 || code == (byte)0xB5 || (code & 0xFF) <= 0x2F))
				start = pos;
			hasVOL |= isVOL(code);
		}
		return hasVOL ? Arrays.copyOfRange(frame, start, frame.length) : null;
	}
}
