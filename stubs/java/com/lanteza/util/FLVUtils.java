// Replacement for a library of the media server: reads FLV audio/video tag bytes and names codec ids
package com.lanteza.util;

import java.util.Locale;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	private static final String[] VIDEO_NAMES = {"", "JPEG", "Spark", "ScreenVideo", "VP6", "VP6Alpha", "ScreenVideo2", "H264", "VP8", "H263", "MPEG4", "MPEG2", "H265"};
	private static final String[] AUDIO_NAMES = {"PCM", "AC3", "MP3", "PCMLE", "NellyMoser16", "NellyMoser8", "NellyMoser", "G711ALaw", "G711MuLaw", "Vorbis", "AAC", "Speex", "Opus", "", "MP38K"};

	public static int getAudioCodec(byte tagByte)
	{
		return (tagByte >> 4) & 0x0F;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return data.length > 0 ? getAudioCodec(data[0]) : -1;
	}

	public static int getVideoCodec(byte tagByte)
	{
		return tagByte & 0x0F;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return data.length > 0 ? getVideoCodec(data[0]) : -1;
	}

	/** 1 key frame, 2 inter frame, 3 disposable inter frame. */
	public static int getFrameType(byte tagByte)
	{
		return (tagByte >> 4) & 0x0F;
	}

	/** Video codecs whose tag has a packet-type byte (0 = config) and a composition offset: 5 header bytes. */
	private static boolean hasVideoPacketType(int codec)
	{
		return codec == 7 || codec == 8 || codec == 10 || codec == 11 || codec == 12;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return data.length > 1 && hasVideoPacketType(getVideoCodec(data[0])) && data[1] == 0;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return data.length > 0 && getFrameType(data[0]) == 1;
	}

	/** The signed 24-bit composition time offset (ms) of a video tag, 0 if it has none. */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (data.length < 5 || !hasVideoPacketType(getVideoCodec(data[0])))
			return 0;
		return (BufferUtils.byteArrayToInt(data, 2, 3) << 8) >> 8;
	}

	/** AAC, Vorbis and Opus tags carry a packet-type byte: 0 = codec config. */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (data.length < 2)
			return false;
		int codec = getAudioCodec(data[0]);
		return (codec == 10 || codec == 9 || codec == 12) && data[1] == 0;
	}

	/** The MPEG audio layer (1-3) of the frame header after the tag byte, 0 if there is no header. */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (data.length < 3 || (data[1] & 0xFF) != 0xFF || (data[2] & 0xE0) != 0xE0)
			return 0;
		int layerBits = (data[2] >> 1) & 0x03;
		return layerBits == 0 ? 0 : 4 - layerBits;
	}

	public static String videoCodecToString(int codec)
	{
		return codec > 0 && codec < VIDEO_NAMES.length ? VIDEO_NAMES[codec] : "Unknown";
	}

	public static String audioCodecToString(int codec)
	{
		return codec >= 0 && codec < AUDIO_NAMES.length && AUDIO_NAMES[codec].length() > 0 ? AUDIO_NAMES[codec] : "Unknown";
	}

	private static String normalize(String name)
	{
		return name.toLowerCase(Locale.ENGLISH).replaceAll("[ ._-]", "");
	}

	/** A template codec name such as "H.264", "H264", "AVC", "VP8" to its id, -1 if unknown. */
	public static int videoCodecStringToId(String name)
	{
		String key = normalize(name);
		if (key.equals("avc"))
			return 7;
		if (key.equals("hevc"))
			return 12;
		if (key.equals("vp9"))
			return 8;
		for (int i = 1; i < VIDEO_NAMES.length; i++)
		{
			if (key.equals(normalize(VIDEO_NAMES[i])))
				return i;
		}
		return -1;
	}

	/** Codec id 8 covers the WebM codecs: version 0 is VP8, 1 is VP9. */
	public static int videoCodecStringToCodecVersion(String name)
	{
		return normalize(name).equals("vp9") ? 1 : 0;
	}

	public static int audioCodecStringToId(String name)
	{
		String key = normalize(name);
		for (int i = 0; i < AUDIO_NAMES.length; i++)
		{
			if (AUDIO_NAMES[i].length() > 0 && key.equals(normalize(AUDIO_NAMES[i])))
				return i;
		}
		return -1;
	}

	/** The "videocodecid" string written to onMetaData. */
	public static String videoCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
			case 7: return "avc1";
			case 8: return "vp8";
			case 9: return "h263";
			case 10: return "mp4v";
			case 11: return "mp2v";
			case 12: return "hvc1";
		}
		return Integer.toString(codec);
	}

	/** The "audiocodecid" string written to onMetaData. */
	public static String audioCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
			case 1: return "ac-3";
			case 2: return "mp3";
			case 7: return "alaw";
			case 8: return "ulaw";
			case 9: return "vorbis";
			case 10: return "mp4a";
			case 11: return "speex";
			case 12: return "opus";
		}
		return Integer.toString(codec);
	}

	/** Frame rate and data rates from an onMetaData data packet, null if the packet holds none. */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int offset = data.length > 0 && data[0] == 0 ? 1 : 0;
		try
		{
			AMFDataList list = new AMFDataList(data, offset, data.length - offset);
			for (int i = 0; i + 1 < list.size(); i++)
			{
				if (list.get(i).getType() == AMFData.DATA_TYPE_STRING && list.getString(i).equalsIgnoreCase("onMetaData") && list.get(i + 1) instanceof AMFDataObj)
				{
					AMFDataObj obj = (AMFDataObj)list.get(i + 1);
					OnMetadataBasic ret = new OnMetadataBasic();
					ret.framerate = getNumber(obj, "framerate");
					ret.audiodatarate = getNumber(obj, "audiodatarate");
					ret.videodatarate = getNumber(obj, "videodatarate");
					return ret;
				}
			}
		}
		catch (RuntimeException e)
		{
			// not AMF0 data
		}
		return null;
	}

	private static double getNumber(AMFDataObj obj, String key)
	{
		AMFData item = obj.get(key);
		if (item instanceof AMFDataItem && ((AMFDataItem)item).getValue() instanceof Number)
			return ((Number)((AMFDataItem)item).getValue()).doubleValue();
		return 0;
	}
}
