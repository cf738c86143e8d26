// Replacement for a library of the media server: AAC AudioSpecificConfig (ISO/IEC 14496-3) and ADTS headers
package com.lanteza.wms.media.aac;

import com.lanteza.wms.media.model.BitReader;

public class AACUtils
{
	public static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
			case 1: return "Main";
			case 2: return "LC";
			case 3: return "SSR";
			case 4: return "LTP";
			case 5: return "HE";
			case 29: return "HEv2";
			case 32: return "MP3 Layer 1";
			case 33: return "MP3 Layer 2";
			case 34: return "MP3 Layer 3";
			default: return "" + objectType;
		}
	}

	private static int channelsFromConfig(int channelConfig)
	{
		return channelConfig == 7 ? 8 : channelConfig;
	}

	private static int readObjectType(BitReader r)
	{
		int type = r.bits(5);
		return type == 31 ? 32 + r.bits(6) : type;
	}

	private static int readSampleRate(BitReader r)
	{
		int index = r.bits(4);
		return index == 15 ? r.bits(24) : index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : 0;
	}

	/** Decodes an AudioSpecificConfig; null on failure. */
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		try
		{
			BitReader r = new BitReader(buf, offset, buf.length - offset);
			AACFrame frame = new AACFrame();
			frame.profileObjectType = readObjectType(r);
			frame.sampleRate = readSampleRate(r);
			frame.channels = channelsFromConfig(r.bits(4));
			if (frame.profileObjectType == 5 || frame.profileObjectType == 29) // explicit hierarchical SBR (and PS)
			{
				frame.extendedObjectType = frame.profileObjectType;
				frame.sampleRate = readSampleRate(r);
				frame.profileObjectType = readObjectType(r);
			}
			if (frame.profileObjectType >= 1 && frame.profileObjectType <= 4 && r.bitsLeft() >= 3) // GASpecificConfig
			{
				frame.sampleCount = r.flag() ? 960 : 1024;
				r.skip(2); // dependsOnCoreCoder (0 for these types), extensionFlag
			}
			if (frame.extendedObjectType == 0 && r.bitsLeft() >= 16 && r.bits(11) == 0x2B7 && r.bits(5) == 5 && r.flag()) // backward compatible SBR
			{
				frame.extendedObjectType = 5;
				frame.sampleRate = readSampleRate(r);
				if (r.bitsLeft() >= 12 && r.bits(11) == 0x548 && r.flag())
					frame.extendedObjectType = 29;
			}
			if (frame.extendedObjectType != 0)
				frame.sampleCount *= 2;
			return frame.sampleRate > 0 ? frame : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** Decodes an ADTS header; null when there is none at offset. */
	public static AACFrame decodeFrame(byte[] buf, int offset)
	{
		if (buf.length - offset < 7 || (buf[offset] & 0xFF) != 0xFF || (buf[offset + 1] & 0xF0) != 0xF0)
			return null;
		BitReader r = new BitReader(buf, offset + 2, 5);
		AACFrame frame = new AACFrame();
		frame.profileObjectType = r.bits(2) + 1;
		int index = r.bits(4);
		if (index >= SAMPLE_RATES.length)
			return null;
		frame.sampleRate = SAMPLE_RATES[index];
		r.skip(1); // private bit
		frame.channels = channelsFromConfig(r.bits(3));
		r.skip(4 + 13 + 11); // originality, home, copyright bits, frame length, buffer fullness
		frame.sampleCount = 1024 * (r.bits(2) + 1);
		return frame;
	}

	/** Writes the 2-byte AudioSpecificConfig of the frame's object type, rate and channels; returns its length. */
	public static int encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		int index = 15;
		for (int i = 0; i < SAMPLE_RATES.length; i++)
		{
			if (SAMPLE_RATES[i] == frame.sampleRate)
				index = i;
		}
		int channelConfig = frame.channels == 8 ? 7 : frame.channels;
		int bits = (frame.profileObjectType << 11) | (index << 7) | (channelConfig << 3);
		buf[offset] = (byte)(bits >> 8);
		buf[offset + 1] = (byte)bits;
		return 2;
	}
}
