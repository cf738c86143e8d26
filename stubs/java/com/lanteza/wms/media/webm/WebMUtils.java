// Replacement for a library of the media server: WebM (Matroska) TrackEntry elements, the FLV config form of VP8/VP9, Vorbis and Opus
package com.lanteza.wms.media.webm;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class WebMUtils
{
	private static final int TRACK_ENTRY = 0xAE, TRACK_NUMBER = 0xD7, CODEC_ID = 0x86, CODEC_PRIVATE = 0x63A2, DEFAULT_DURATION = 0x23E383;
	private static final int VIDEO = 0xE0, PIXEL_WIDTH = 0xB0, PIXEL_HEIGHT = 0xBA, DISPLAY_WIDTH = 0x54B0, DISPLAY_HEIGHT = 0x54BA;
	private static final int AUDIO = 0xE1, SAMPLING_FREQUENCY = 0xB5, CHANNELS = 0x9F;

	// element id to value of the leaf elements in [pos, end), descending into the track, video and audio elements
	private static void readElements(byte[] buf, int pos, int end, Map<Integer, byte[]> values)
	{
		while (pos < end)
		{
			int idLen = Integer.numberOfLeadingZeros(buf[pos] & 0xFF) - 23;
			int sizeLen = Integer.numberOfLeadingZeros(buf[pos + idLen] & 0xFF) - 23;
			if (idLen > 4 || sizeLen > 8)
				throw new IllegalArgumentException("WebMUtils: bad element header");
			int id = BufferUtils.byteArrayToInt(buf, pos, idLen);
			long size = BufferUtils.byteArrayToLong(buf, pos + idLen, sizeLen) & ((1L << (7 * sizeLen)) - 1);
			pos += idLen + sizeLen;
			if (pos + size > end)
				throw new IllegalArgumentException("WebMUtils: element past end");
			if (id == TRACK_ENTRY || id == VIDEO || id == AUDIO)
				readElements(buf, pos, pos + (int)size, values);
			else
				values.putIfAbsent(id, Arrays.copyOfRange(buf, pos, pos + (int)size));
			pos += (int)size;
		}
	}

	private static Map<Integer, byte[]> readTrack(byte[] buf, int offset, int len)
	{
		Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
		readElements(buf, offset, offset + len, values);
		return values;
	}

	private static int uint(Map<Integer, byte[]> values, int id, int dflt)
	{
		byte[] v = values.get(id);
		return v == null || v.length == 0 ? dflt : (int)BufferUtils.byteArrayToLong(v);
	}

	/** The audio track of a Vorbis (9) or Opus (12) stream; the codec config is the track's CodecPrivate. Null on failure. */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(int codecId, byte[] buf, int offset, int len)
	{
		try
		{
			Map<Integer, byte[]> values = readTrack(buf, offset, len);
			byte[] rate = values.get(SAMPLING_FREQUENCY);
			byte[] codecPrivate = values.get(CODEC_PRIVATE);
			if (rate == null)
				return null;
			MediaCodecInfoAudio info = new MediaCodecInfoAudio();
			info.setCodecId(codecId);
			info.setAudioSampleFrequency((int)(rate.length == 4 ? ByteBuffer.wrap(rate).getFloat() : ByteBuffer.wrap(rate).getDouble()));
			info.setAudioChannels(uint(values, CHANNELS, 1));
			info.setCodecConfig(codecPrivate);
			info.setAudioSamplesPerFrame(codecId == 12 ? 960 : vorbisBlockSize(codecPrivate) / 2);
			return info;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	// blocksize_1 of the identification header in a Xiph-laced Vorbis CodecPrivate, 0 if not found
	private static int vorbisBlockSize(byte[] codecPrivate)
	{
		if (codecPrivate == null || codecPrivate.length < 2)
			return 0;
		int pos = 1;
		for (int packet = 0; packet < (codecPrivate[0] & 0xFF) && pos < codecPrivate.length; packet++)
		{
			while (pos < codecPrivate.length && codecPrivate[pos] == (byte)0xFF)
				pos++;
			pos++;
		}
		// 1 "vorbis", version (4), channels (1), rate (4), bitrates (12), then the block sizes byte
		return pos + 28 < codecPrivate.length && codecPrivate[pos] == 1 ? 1 << ((codecPrivate[pos + 28] >> 4) & 0x0F) : 0;
	}

	/** The video track of a VP8 or VP9 stream (codec 8): sizes, frame rate from DefaultDuration, version 0 VP8, 1 VP9. Null on failure. */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(int codecId, byte[] buf, int offset, int len)
	{
		try
		{
			Map<Integer, byte[]> values = readTrack(buf, offset, len);
			MediaCodecInfoVideo info = new MediaCodecInfoVideo();
			info.setCodecId(codecId);
			byte[] name = values.get(CODEC_ID);
			info.setCodecVersion(name != null && new String(name, StandardCharsets.US_ASCII).trim().equals("V_VP9") ? 1 : 0);
			info.setVideoWidth(uint(values, PIXEL_WIDTH, 0));
			info.setVideoHeight(uint(values, PIXEL_HEIGHT, 0));
			info.setDisplayWidth(uint(values, DISPLAY_WIDTH, info.getVideoWidth()));
			info.setDisplayHeight(uint(values, DISPLAY_HEIGHT, info.getVideoHeight()));
			int duration = uint(values, DEFAULT_DURATION, 0);
			if (duration > 0)
				info.setFrameRate(1000000000.0 / duration);
			info.setCodecConfig(values.get(CODEC_PRIVATE));
			return info;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** A TrackEntry for Vorbis (9) or Opus (12) after headerRoom free bytes; trackNumber is written when above 0. */
	public static byte[] audioCodecConfigToWebMTrack(int codecId, MediaCodecInfoAudio info, int trackNumber, int headerRoom)
	{
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		element(audio, SAMPLING_FREQUENCY, ByteBuffer.allocate(8).putDouble(info.getAudioSampleFrequency()).array());
		element(audio, CHANNELS, uint(info.getAudioChannels()));
		ByteArrayOutputStream track = trackStart(trackNumber, codecId == 12 ? "A_OPUS" : "A_VORBIS", info.getCodecConfig());
		element(track, AUDIO, audio.toByteArray());
		return trackEntry(track, headerRoom);
	}

	/** A TrackEntry for VP8 or VP9 (by codec version) after headerRoom free bytes; trackNumber is written when above 0. */
	public static byte[] videoCodecConfigToWebMTrack(int codecId, MediaCodecInfoVideo info, int trackNumber, int headerRoom)
	{
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		element(video, PIXEL_WIDTH, uint(info.getVideoWidth()));
		element(video, PIXEL_HEIGHT, uint(info.getVideoHeight()));
		element(video, DISPLAY_WIDTH, uint(info.getDisplayWidth()));
		element(video, DISPLAY_HEIGHT, uint(info.getDisplayHeight()));
		ByteArrayOutputStream track = trackStart(trackNumber, info.getCodecVersion() == 1 ? "V_VP9" : "V_VP8", info.getCodecConfig());
		if (info.getFrameRate() > 0)
			element(track, DEFAULT_DURATION, uint((int)Math.round(1000000000.0 / info.getFrameRate())));
		element(track, VIDEO, video.toByteArray());
		return trackEntry(track, headerRoom);
	}

	private static ByteArrayOutputStream trackStart(int trackNumber, String codecName, byte[] codecPrivate)
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		if (trackNumber > 0)
			element(track, TRACK_NUMBER, uint(trackNumber));
		element(track, CODEC_ID, codecName.getBytes(StandardCharsets.US_ASCII));
		if (codecPrivate != null)
			element(track, CODEC_PRIVATE, codecPrivate);
		return track;
	}

	private static byte[] trackEntry(ByteArrayOutputStream track, int headerRoom)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[headerRoom], 0, headerRoom);
		element(out, TRACK_ENTRY, track.toByteArray());
		return out.toByteArray();
	}

	private static byte[] uint(int value)
	{
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	// the id in its own bytes, the size as a 4-byte EBML number, then the data
	private static void element(ByteArrayOutputStream out, int id, byte[] data)
	{
		for (int shift = 24; shift >= 0; shift -= 8)
		{
			if ((id >>> shift) != 0)
				out.write(id >>> shift);
		}
		out.write(0x10 | (data.length >>> 24));
		out.write(data.length >>> 16);
		out.write(data.length >>> 8);
		out.write(data.length);
		out.write(data, 0, data.length);
	}
}
