// Stand-in for the native transcoder engine: a video encoder giving frames of the form of H.264, H.265, VP8 or H.263 with real headers
package com.lanteza.engine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderPacket;

class EngineVideoEncoder
{
	// level_idc, largest frame (H.264: macroblocks, H.265: luma samples), largest rate per second, largest bitrate (kbit/s)
	private static final long[][] H264_LEVELS = {{10, 99, 1485, 64}, {11, 396, 3000, 192}, {12, 396, 6000, 384}, {13, 396, 11880, 768},
		{20, 396, 11880, 2000}, {21, 792, 19800, 4000}, {22, 1620, 20250, 4000}, {30, 1620, 40500, 10000}, {31, 3600, 108000, 14000},
		{32, 5120, 216000, 20000}, {40, 8192, 245760, 20000}, {41, 8192, 245760, 50000}, {42, 8704, 522240, 50000},
		{50, 22080, 589824, 135000}, {51, 36864, 983040, 240000}, {52, 36864, 2073600, 240000}};
	private static final long[][] H265_LEVELS = {{30, 36864, 552960, 128}, {60, 122880, 3686400, 1500}, {63, 245760, 7372800, 3000},
		{90, 552960, 16588800, 6000}, {93, 983040, 33177600, 10000}, {120, 2228224, 66846720, 12000}, {123, 2228224, 133693440, 20000},
		{150, 8912896, 267386880, 25000}, {153, 8912896, 534773760, 40000}, {156, 8912896, 1069547520, 60000},
		{180, 35651584, 1069547520, 60000}, {183, 35651584, 2139095040, 120000}, {186, 35651584, 4278190080L, 240000}};

	int codec;
	int profile = 66;
	double frameRate = 30;
	long bitrate = 1000000;
	int frameSizeIndex = -1;
	int width = 0;
	int height = 0;
	boolean keyFrameFollow = false;
	Map<Integer, TranscoderNativeParameterValue> parameters = new HashMap<Integer, TranscoderNativeParameterValue>();
	boolean initialized = false;
	int level = 0;

	private List<byte[]> configNALUnits = new ArrayList<byte[]>();
	private long frameCount = 0;
	private long framesSinceKey = 0;
	private long keyCount = 0;
	private List<TranscoderPacket> encoded = new ArrayList<TranscoderPacket>();

	EngineVideoEncoder(int codec)
	{
		this.codec = codec;
	}

	static boolean isSupported(long codec)
	{
		return codec == 7 || codec == 12 || codec == 8 || codec == 9;
	}

	/**
	 * Builds the parameter sets for the size, rate and profile set; false when they make no
	 * picture.
	 */
	boolean initialize()
	{
		if (width < 2 || height < 2 || frameRate <= 0)
			return false;
		long timeScale = Math.round(frameRate*1000);
		configNALUnits.clear();
		if (codec == 7)
		{
			int mbWidth = (width+15)/16;
			int mbHeight = (height+15)/16;
			level = level(H264_LEVELS, mbWidth*mbHeight, Math.round(mbWidth*mbHeight*frameRate), bitrate/1000);
			EngineBits sps = new EngineBits().u(8, profile).u(8, profile == 66 ? 0xC0 : 0).u(8, level).ue(0);
			if (profile == 100)
				sps.ue(1).ue(0).ue(0).u(1, 0).u(1, 0);
			// frame_num in 4 bits, POC type 0 with 6-bit lsb, one reference frame, frame pictures only
			sps.ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mbWidth-1).ue(mbHeight-1).u(1, 1).u(1, 1);
			int cropRight = (mbWidth*16-width)/2;
			int cropBottom = (mbHeight*16-height)/2;
			sps.u(1, cropRight > 0 || cropBottom > 0 ? 1 : 0);
			if (cropRight > 0 || cropBottom > 0)
				sps.ue(0).ue(cropRight).ue(0).ue(cropBottom);
			// VUI: timing (two ticks per frame), no HRD, bitstream restriction without reordering
			sps.u(1, 1).u(4, 0).u(1, 1).u(32, 1000).u(32, 2*timeScale).u(1, 1).u(3, 0);
			sps.u(1, 1).u(1, 1).ue(0).ue(0).ue(16).ue(16).ue(0).ue(1);
			configNALUnits.add(EngineBits.nal(sps.trailing(), 0x67));
			EngineBits pps = new EngineBits().ue(0).ue(0).u(1, profile == 66 ? 0 : 1).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
			if (profile == 100)
				pps.u(1, 1).u(1, 0).se(0);
			configNALUnits.add(EngineBits.nal(pps.trailing(), 0x68));
		}
		else if (codec == 12)
		{
			int width8 = (width+7)/8*8;
			int height8 = (height+7)/8*8;
			level = level(H265_LEVELS, width8*height8, Math.round(width8*height8*frameRate), bitrate/1000);
			EngineBits vps = new EngineBits().u(4, 0).u(1, 1).u(1, 1).u(6, 0).u(3, 0).u(1, 1).u(16, 0xFFFF);
			profileTierLevel(vps).u(1, 1).ue(1).ue(0).ue(0).u(6, 0).ue(0).u(1, 1).u(32, 1000).u(32, timeScale).u(1, 0).ue(0).u(1, 0);
			configNALUnits.add(EngineBits.nal(vps.trailing(), 32 << 1, 1));
			EngineBits sps = new EngineBits().u(4, 0).u(3, 0).u(1, 1);
			profileTierLevel(sps).ue(0).ue(1).ue(width8).ue(height8);
			sps.u(1, width8 != width || height8 != height ? 1 : 0);
			if (width8 != width || height8 != height)
				sps.ue(0).ue((width8-width)/2).ue(0).ue((height8-height)/2);
			// 8-bit, 8-bit POC lsb, CTB 64, TB 4-32, no tools, VUI with timing only
			sps.ue(0).ue(0).ue(4).u(1, 1).ue(1).ue(0).ue(0).ue(0).ue(3).ue(0).ue(3).ue(0).ue(0).u(4, 0).ue(0).u(3, 0);
			sps.u(1, 1).u(8, 0).u(1, 1).u(32, 1000).u(32, timeScale).u(3, 0).u(1, 0);
			configNALUnits.add(EngineBits.nal(sps.trailing(), 33 << 1, 1));
			EngineBits pps = new EngineBits().ue(0).ue(0).u(7, 0).ue(0).ue(0).se(0).u(3, 0).se(0).se(0).u(10, 0).ue(0).u(2, 0);
			configNALUnits.add(EngineBits.nal(pps.trailing(), 34 << 1, 1));
		}
		frameCount = 0;
		initialized = true;
		return true;
	}

	private EngineBits profileTierLevel(EngineBits b)
	{
		// Main profile, main tier, progressive frames
		return b.u(2, 0).u(1, 0).u(5, 1).u(32, 0x60000000L).u(4, 0x9).u(32, 0).u(11, 0).u(1, 0).u(8, level);
	}

	private static int level(long[][] levels, long frame, long rate, long kbps)
	{
		for(long[] l : levels)
		{
			if (frame <= l[1] && rate <= l[2] && kbps <= l[3])
				return (int)l[0];
		}
		return (int)levels[levels.length-1][0];
	}

	/**
	 * Encodes one picture. frameType 1 or 2 forces a key or inter frame; 0 leaves it to the
	 * encoder, which follows the source's key frames or makes one every two seconds. The first
	 * frame is always a key frame.
	 */
	void addFrame(EnginePicture picture, long frameType)
	{
		boolean key = frameCount == 0 || frameType == 1;
		if (frameType == 0 && !key)
			key = keyFrameFollow ? picture.frameType == 1 : framesSinceKey >= Math.round(2*frameRate);
		if (key)
		{
			framesSinceKey = 0;
			keyCount++;
		}
		int size = (int)Math.max(8, bitrate/8/frameRate)*(key ? 3 : 1);
		byte[] payload = new byte[size];
		int[] mean = picture.mean();
		for(int i=0; i<size; i++)
			payload[i] = (byte)(mean[i%3] | 1);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch(codec)
		{
			case 7:
			{
				if (key)
					configNALUnits.forEach(nal -> lengthPrefixed(out, nal));
				EngineBits slice = new EngineBits().ue(0).ue(key ? 7 : 5).ue(0).u(4, framesSinceKey % 16);
				if (key)
					slice.ue(keyCount % 65536);
				slice.u(6, (2*framesSinceKey) % 64);
				// no reference list changes; reference marking; CABAC init for P; QP; deblocking on
				slice.u(key ? 0 : 2, 0).u(key ? 2 : 1, 0);
				if (profile != 66 && !key)
					slice.ue(0);
				slice.se(0).ue(0).se(0).se(0);
				lengthPrefixed(out, EngineBits.nal(slice.bytes(payload).trailing(), key ? 0x65 : 0x41));
				break;
			}
			case 12:
			{
				if (key)
					configNALUnits.forEach(nal -> lengthPrefixed(out, nal));
				EngineBits slice = new EngineBits().u(1, 1);
				if (key)
					slice.u(1, 0).ue(0).ue(2);
				else
					slice.ue(0).ue(1).u(8, framesSinceKey % 256).u(1, 0).ue(1).ue(0).ue(0).u(1, 1).u(1, 0).ue(0);
				slice.se(0);
				lengthPrefixed(out, EngineBits.nal(slice.bytes(payload).trailing(), (key ? 19 : 1) << 1, 1));
				break;
			}
			case 8:
			{
				// frame tag: key frame bit (0 = key), version 0, shown, size of the first partition
				int tag = (key ? 0 : 1) | 0x10 | (Math.min(size, 0x7FFFF) << 5);
				out.write(tag);
				out.write(tag >> 8);
				out.write(tag >> 16);
				if (key)
					out.writeBytes(new byte[] {(byte)0x9D, 0x01, 0x2A, (byte)width, (byte)(width >> 8), (byte)height, (byte)(height >> 8)});
				out.writeBytes(payload);
				break;
			}
			case 9:
			{
				// picture start code, version 0, temporal reference, custom size, picture type, quantizer
				boolean wide = width > 255 || height > 255;
				EngineBits h263 = new EngineBits().u(17, 1).u(5, 0).u(8, frameCount % 256).u(3, wide ? 1 : 0);
				h263.u(wide ? 16 : 8, width).u(wide ? 16 : 8, height).u(2, key ? 0 : 1).u(1, 0).u(5, 10).u(1, 0);
				out.writeBytes(h263.bytes(payload).toBytes());
				break;
			}
		}
		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = out.toByteArray();
		packet.len = packet.buffer.length;
		packet.timecode = picture.timecode;
		packet.timecodeOffset = 0;
		packet.frameType = key ? 1 : 2;
		encoded.add(packet);
		frameCount++;
		framesSinceKey++;
	}

	private static void lengthPrefixed(ByteArrayOutputStream out, byte[] nal)
	{
		out.writeBytes(new byte[] {(byte)(nal.length >> 24), (byte)(nal.length >> 16), (byte)(nal.length >> 8), (byte)nal.length});
		out.writeBytes(nal);
	}

	void takeEncoded(List<TranscoderPacket> list)
	{
		list.addAll(encoded);
		encoded.clear();
	}
}
