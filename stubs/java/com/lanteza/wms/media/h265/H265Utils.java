// Replacement for a library of the media server: H.265 config records (HVCC), SPS sizes and NAL units of frames
package com.lanteza.wms.media.h265;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.BitReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H265Utils
{
	public static final int NAL_VPS = 32;
	public static final int NAL_SPS = 33;
	public static final int NAL_PPS = 34;
	public static final int NAL_SEI_PREFIX = 39;
	public static final int NAL_SEI_SUFFIX = 40;

	private static int nalType(byte[] buf, int offset)
	{
		return (buf[offset] >> 1) & 0x3F;
	}

	/** The VPSs, SPSs and PPSs of an HEVCDecoderConfigurationRecord, null if it is malformed. */
	public static H265CodecConfigParts breakApartHVCC(byte[] buf, int offset, int len)
	{
		if (len < 23 || buf[offset] != 1)
			return null;
		H265CodecConfigParts parts = new H265CodecConfigParts();
		int pos = offset + 23, end = offset + len;
		int arrays = buf[offset + 22] & 0xFF;
		for (int a = 0; a < arrays; a++)
		{
			if (pos + 3 > end)
				return null;
			int type = buf[pos] & 0x3F;
			int count = BufferUtils.byteArrayToInt(buf, pos + 1, 2);
			pos += 3;
			for (int i = 0; i < count; i++)
			{
				if (pos + 2 > end)
					return null;
				int size = BufferUtils.byteArrayToInt(buf, pos, 2);
				pos += 2;
				if (pos + size > end)
					return null;
				byte[] nal = Arrays.copyOfRange(buf, pos, pos + size);
				pos += size;
				if (type == NAL_VPS)
					parts.vpss.add(nal);
				else if (type == NAL_SPS)
					parts.spss.add(nal);
				else if (type == NAL_PPS)
					parts.ppss.add(nal);
			}
		}
		return parts;
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] buf)
	{
		return decodeHVCC(buf, 0, buf.length);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] buf, int offset)
	{
		return decodeHVCC(buf, offset, buf.length - offset);
	}

	/** Decodes the record and the size of its first SPS; null on failure. */
	public static H265CodecConfigInfo decodeHVCC(byte[] buf, int offset, int len)
	{
		H265CodecConfigParts parts = breakApartHVCC(buf, offset, len);
		if (parts == null || parts.spss.isEmpty())
			return null;
		try
		{
			H265CodecConfigInfo info = decodeSPS(parts.spss.get(0));
			info.frameRate = BufferUtils.byteArrayToInt(buf, offset + 19, 2) / 256.0;
			info.nalUnitLen = (buf[offset + 21] & 0x03) + 1;
			return info;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	// reads the SPS up to the conformance window and bit depths
	private static H265CodecConfigInfo decodeSPS(byte[] nal)
	{
		byte[] rbsp = BitReader.unescape(nal, 0, nal.length);
		BitReader r = new BitReader(rbsp, 2, rbsp.length - 2);
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		r.skip(4); // sps_video_parameter_set_id
		info.maxSubLayersMinus1 = r.bits(3);
		info.temporalIdNesting = r.bits(1);
		r.skip(3); // general_profile_space, general_tier_flag
		info.profile = r.bits(5);
		r.skip(32 + 48); // compatibility and constraint flags
		info.level = r.bits(8);
		int n = info.maxSubLayersMinus1;
		boolean[] subLayerProfile = new boolean[n], subLayerLevel = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			subLayerProfile[i] = r.flag();
			subLayerLevel[i] = r.flag();
		}
		if (n > 0)
			r.skip(2 * (8 - n));
		for (int i = 0; i < n; i++)
			r.skip((subLayerProfile[i] ? 88 : 0) + (subLayerLevel[i] ? 8 : 0));
		r.ue(); // sps_seq_parameter_set_id
		info.chromaFormat = r.ue();
		if (info.chromaFormat == 3)
			r.skip(1); // separate_colour_plane_flag
		int width = r.ue();
		int height = r.ue();
		if (r.flag()) // conformance_window_flag
		{
			int subWidthC = info.chromaFormat == 1 || info.chromaFormat == 2 ? 2 : 1;
			int subHeightC = info.chromaFormat == 1 ? 2 : 1;
			width -= subWidthC * (r.ue() + r.ue());
			height -= subHeightC * (r.ue() + r.ue());
		}
		info.bitDepthLumaMinus8 = r.ue();
		info.bitDepthChromaMinus8 = r.ue();
		info.frameWidth = info.displayWidth = width;
		info.frameHeight = info.displayHeight = height;
		return info;
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len)
	{
		return extractCodecConfigFromFrame(buf, offset, len, 4);
	}

	/** The first VPS, first SPS and all PPSs of a length-prefixed frame; null if it has none of them. */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len, int nalLen)
	{
		RTPPacketCodecConfigInfo info = null;
		for (PacketFragment nal : H264Utils.splitNALUnits(buf, offset, len, nalLen))
		{
			int type = nalType(nal.getBuffer(), nal.getOffset());
			if (type != NAL_VPS && type != NAL_SPS && type != NAL_PPS)
				continue;
			if (info == null)
				info = new RTPPacketCodecConfigInfo();
			byte[] bytes = Arrays.copyOfRange(nal.getBuffer(), nal.getOffset(), nal.getOffset() + nal.getLen());
			if (type == NAL_VPS && info.vps == null)
				info.vps = bytes;
			else if (type == NAL_SPS && info.sps == null)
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

	/** An HEVCDecoderConfigurationRecord with 4-byte NAL lengths; null without VPS, SPS and PPS. */
	public static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo info)
	{
		if (info.vps == null || info.sps == null || info.ppss == null || info.ppss.isEmpty())
			return null;
		H265CodecConfigInfo sps;
		try
		{
			sps = decodeSPS(info.sps);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		byte[] rbsp = BitReader.unescape(info.sps, 0, info.sps.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1); // configurationVersion
		out.write(rbsp, 3, 12); // general profile_tier_level: profile, compatibility, constraints, level
		out.write(0xF0); // min_spatial_segmentation_idc 0
		out.write(0x00);
		out.write(0xFC); // parallelismType 0
		out.write(0xFC | sps.chromaFormat);
		out.write(0xF8 | sps.bitDepthLumaMinus8);
		out.write(0xF8 | sps.bitDepthChromaMinus8);
		out.write(0); // avgFrameRate unknown
		out.write(0);
		out.write(((sps.maxSubLayersMinus1 + 1) << 3) | (sps.temporalIdNesting << 2) | 0x03); // lengthSizeMinusOne 3
		out.write(3); // arrays
		writeArray(out, NAL_VPS, Arrays.asList(info.vps));
		writeArray(out, NAL_SPS, Arrays.asList(info.sps));
		writeArray(out, NAL_PPS, info.ppss);
		return out.toByteArray();
	}

	private static void writeArray(ByteArrayOutputStream out, int type, List<byte[]> nals)
	{
		out.write(0x80 | type); // array_completeness
		out.write(nals.size() >> 8);
		out.write(nals.size());
		for (byte[] nal : nals)
		{
			out.write(nal.length >> 8);
			out.write(nal.length);
			out.write(nal, 0, nal.length);
		}
	}

	/** Adds a copy of each prefix and suffix SEI NAL unit of a length-prefixed frame to seiUnits. */
	public static void getSEINALUnits(byte[] buf, int offset, int len, List<byte[]> seiUnits, int nalLen)
	{
		for (PacketFragment nal : H264Utils.splitNALUnits(buf, offset, len, nalLen))
		{
			int type = nalType(nal.getBuffer(), nal.getOffset());
			if (type == NAL_SEI_PREFIX || type == NAL_SEI_SUFFIX)
				seiUnits.add(Arrays.copyOfRange(nal.getBuffer(), nal.getOffset(), nal.getOffset() + nal.getLen()));
		}
	}
}
