// Replacement for a library of the media server: H.264 config records (AVCC), SPS decoding and NAL units of frames
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.model.BitReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H264Utils
{
	public static final int NAL_SEI = 6;
	public static final int NAL_SPS = 7;
	public static final int NAL_PPS = 8;

	// sample aspect ratios of aspect_ratio_idc 1 to 16 (H.264 table E-1)
	private static final int[][] SAR = {{1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};
	// profiles whose SPS carries chroma format, bit depths and scaling matrices
	private static final List<Integer> HIGH_PROFILES = Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135);

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66: return "Baseline";
			case 77: return "Main";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High 10";
			case 122: return "High 4:2:2";
			case 244: return "High 4:4:4";
			default: return "" + profileIDC;
		}
	}

	public static String levelIDCToString(int levelIDC)
	{
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/** The NAL units of a frame whose units each follow a big-endian length of nalLen bytes. */
	public static List<PacketFragment> splitNALUnits(byte[] buf, int offset, int len, int nalLen)
	{
		List<PacketFragment> nals = new ArrayList<PacketFragment>();
		int pos = offset, end = offset + len;
		while (pos + nalLen <= end)
		{
			int size = BufferUtils.byteArrayToInt(buf, pos, nalLen);
			pos += nalLen;
			if (size <= 0 || pos + size > end)
				break;
			nals.add(new PacketFragment(buf, pos, size));
			pos += size;
		}
		return nals;
	}

	/** The SPSs and PPSs of an AVCDecoderConfigurationRecord, null if it is malformed. */
	public static H264CodecConfigParts breakApartAVCC(byte[] buf, int offset, int len)
	{
		if (len < 7 || buf[offset] != 1)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int end = offset + len;
		int pos = readParameterSets(buf, offset + 6, end, buf[offset + 5] & 0x1F, parts.spss);
		if (pos < 0 || pos >= end)
			return null;
		return readParameterSets(buf, pos + 1, end, buf[pos] & 0xFF, parts.ppss) < 0 ? null : parts;
	}

	// count NAL units, each after a 2-byte length; the position after them, or -1 if they overrun end
	private static int readParameterSets(byte[] buf, int pos, int end, int count, List<byte[]> nals)
	{
		for (int i = 0; i < count; i++)
		{
			if (pos + 2 > end)
				return -1;
			int size = BufferUtils.byteArrayToInt(buf, pos, 2);
			pos += 2;
			if (pos + size > end)
				return -1;
			nals.add(Arrays.copyOfRange(buf, pos, pos + size));
			pos += size;
		}
		return pos;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buf)
	{
		return decodeAVCC(buf, 0, buf.length);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buf, int offset)
	{
		return decodeAVCC(buf, offset, buf.length - offset);
	}

	/** Decodes the first SPS of an AVCDecoderConfigurationRecord; null on failure. */
	public static H264CodecConfigInfo decodeAVCC(byte[] buf, int offset, int len)
	{
		H264CodecConfigParts parts = breakApartAVCC(buf, offset, len);
		if (parts == null || parts.spss.isEmpty())
			return null;
		try
		{
			H264CodecConfigInfo info = decodeSPS(parts.spss.get(0));
			info.nalUnitLen = (buf[offset + 4] & 0x03) + 1;
			return info;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static H264CodecConfigInfo decodeSPS(byte[] nal)
	{
		byte[] rbsp = BitReader.unescape(nal, 0, nal.length);
		BitReader r = new BitReader(rbsp, 1, rbsp.length - 1);
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.profileIDC = r.bits(8);
		r.skip(8); // constraint_set flags
		info.levelIDC = r.bits(8);
		r.ue(); // seq_parameter_set_id
		int chromaFormat = 1;
		boolean separateColourPlane = false;
		if (HIGH_PROFILES.contains(info.profileIDC))
		{
			chromaFormat = r.ue();
			if (chromaFormat == 3)
				separateColourPlane = r.flag();
			r.ue(); // bit_depth_luma_minus8
			r.ue(); // bit_depth_chroma_minus8
			r.skip(1); // qpprime_y_zero_transform_bypass_flag
			if (r.flag()) // seq_scaling_matrix_present_flag
			{
				for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++)
				{
					if (r.flag())
						skipScalingList(r, i < 6 ? 16 : 64);
				}
			}
		}
		r.ue(); // log2_max_frame_num_minus4
		int picOrderCntType = r.ue();
		if (picOrderCntType == 0)
			r.ue(); // log2_max_pic_order_cnt_lsb_minus4
		else if (picOrderCntType == 1)
		{
			r.skip(1); // delta_pic_order_always_zero_flag
			r.se(); // offset_for_non_ref_pic
			r.se(); // offset_for_top_to_bottom_field
			int cycle = r.ue();
			for (int i = 0; i < cycle; i++)
				r.se();
		}
		r.ue(); // max_num_ref_frames
		r.skip(1); // gaps_in_frame_num_value_allowed_flag
		int widthInMbs = r.ue() + 1;
		int heightInMapUnits = r.ue() + 1;
		int frameMbsOnly = r.bits(1);
		if (frameMbsOnly == 0)
			r.skip(1); // mb_adaptive_frame_field_flag
		r.skip(1); // direct_8x8_inference_flag
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (r.flag()) // frame_cropping_flag
		{
			cropLeft = r.ue();
			cropRight = r.ue();
			cropTop = r.ue();
			cropBottom = r.ue();
		}
		int chromaArrayType = separateColourPlane ? 0 : chromaFormat;
		int cropUnitX = chromaArrayType == 1 || chromaArrayType == 2 ? 2 : 1;
		int cropUnitY = (2 - frameMbsOnly) * (chromaArrayType == 1 ? 2 : 1);
		info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

		int sarWidth = 1, sarHeight = 1;
		if (r.flag()) // vui_parameters_present_flag
		{
			if (r.flag()) // aspect_ratio_info_present_flag
			{
				int idc = r.bits(8);
				if (idc == 255)
				{
					sarWidth = r.bits(16);
					sarHeight = r.bits(16);
				}
				else if (idc >= 1 && idc <= SAR.length)
				{
					sarWidth = SAR[idc - 1][0];
					sarHeight = SAR[idc - 1][1];
				}
			}
			if (r.flag()) // overscan_info_present_flag
				r.skip(1);
			if (r.flag()) // video_signal_type_present_flag
			{
				r.skip(4);
				if (r.flag()) // colour_description_present_flag
					r.skip(24);
			}
			if (r.flag()) // chroma_loc_info_present_flag
			{
				r.ue();
				r.ue();
			}
			if (r.flag()) // timing_info_present_flag
			{
				long numUnitsInTick = r.bitsLong(32);
				long timeScale = r.bitsLong(32);
				if (numUnitsInTick > 0)
					info.frameRate = timeScale / (2.0 * numUnitsInTick);
			}
		}
		if (sarWidth <= 0 || sarHeight <= 0)
			sarWidth = sarHeight = 1;
		info.displayWidth = sarWidth > sarHeight ? info.width * sarWidth / sarHeight : info.width;
		info.displayHeight = sarHeight > sarWidth ? info.height * sarHeight / sarWidth : info.height;
		return info;
	}

	private static void skipScalingList(BitReader r, int size)
	{
		int lastScale = 8, nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
				nextScale = (lastScale + r.se() + 256) % 256;
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len)
	{
		return extractCodecConfigFromFrame(buf, offset, len, 4);
	}

	/** The first SPS and all PPSs of a length-prefixed frame; null if it has neither. */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len, int nalLen)
	{
		RTPPacketCodecConfigInfo info = null;
		for (PacketFragment nal : splitNALUnits(buf, offset, len, nalLen))
		{
			int type = nal.getBuffer()[nal.getOffset()] & 0x1F;
			if (type != NAL_SPS && type != NAL_PPS)
				continue;
			if (info == null)
				info = new RTPPacketCodecConfigInfo();
			byte[] bytes = Arrays.copyOfRange(nal.getBuffer(), nal.getOffset(), nal.getOffset() + nal.getLen());
			if (type == NAL_SPS && info.sps == null)
				info.sps = bytes;
			else if (type == NAL_PPS)
			{
				if (info.ppss == null)
					info.ppss = new ArrayList<byte[]>();
				info.ppss.add(bytes);
			}
		}
		return info;
	}

	/** An AVCDecoderConfigurationRecord with 4-byte NAL lengths from one SPS and its PPSs. */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo info)
	{
		if (info.sps == null || info.sps.length < 4 || info.ppss == null || info.ppss.isEmpty())
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1); // configurationVersion
		out.write(info.sps, 1, 3); // profile, compatibility, level
		out.write(0xFF); // lengthSizeMinusOne = 3
		out.write(0xE1); // one SPS
		writeWithLength(out, info.sps);
		out.write(info.ppss.size());
		for (byte[] pps : info.ppss)
			writeWithLength(out, pps);
		return out.toByteArray();
	}

	private static void writeWithLength(ByteArrayOutputStream out, byte[] nal)
	{
		out.write(nal.length >> 8);
		out.write(nal.length);
		out.write(nal, 0, nal.length);
	}

	/** Adds a copy of each SEI NAL unit of a length-prefixed frame to seiUnits. */
	public static void getSEINALUnits(byte[] buf, int offset, int len, List<byte[]> seiUnits, int nalLen)
	{
		for (PacketFragment nal : splitNALUnits(buf, offset, len, nalLen))
		{
			if ((nal.getBuffer()[nal.getOffset()] & 0x1F) == NAL_SEI)
				seiUnits.add(Arrays.copyOfRange(nal.getBuffer(), nal.getOffset(), nal.getOffset() + nal.getLen()));
		}
	}
}
