// Stand-in for the native transcoder engine: the thumbnailer, one RGBA picture of a request's first key frame at the size its fit mode gives
package com.lanteza.engine;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerRequest;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerRequestPacket;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerResponse;

class EngineThumbnailer
{
	/**
	 * Fills response from the first key frame of the request's packets, sized against the SPS
	 * sent before it; returns null, or what made it fail.
	 */
	static String getVideoFrame(ThumbnailerRequest request, ThumbnailerResponse response)
	{
		ThumbnailerRequestPacket[] packets = packets(request);
		int codec = request.getCodec();
		if (packets == null || packets.length == 0)
			return "no packets";
		if (codec != 7 && codec != 12)
			return "no decoder for codec "+codec;
		if (request.getFormat() != ThumbnailerRequest.FORMAT_RGBA)
			return "unknown format "+request.getFormat();
		int[] size = null;
		for(ThumbnailerRequestPacket packet : packets)
		{
			byte[] frame = lengthPrefixed(packet.data);
			int[] spsSize = codec == 7 ? h264Size(frame) : h265Size(frame);
			size = spsSize != null ? spsSize : size;
			if (size != null && isKeyFrame(codec, frame))
			{
				picture(request, size[0], size[1], EnginePicture.level(frame, 0, frame.length), response);
				response.timecode = packet.timecode+packet.timecodeOffset;
				return null;
			}
		}
		return "no key frame after a codec config in "+packets.length+" packets";
	}

	/**
	 * The source, a flat level, scaled to the size the module's frame-size rules give the
	 * request, with bars (letterbox) or cut (crop), as R, G, B, A bytes.
	 */
	private static void picture(ThumbnailerRequest request, int srcWidth, int srcHeight, int[] bgr, ThumbnailerResponse response)
	{
		int[] crop = request.getCrop();
		boolean cropped = crop != null && (crop[0] | crop[1] | crop[2] | crop[3]) != 0;
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(request.getWidth(), request.getHeight(),
			request.getFitMode(), cropped ? crop : null, null, 0, 1, 2));
		holder.calculateActualSize(srcWidth, srcHeight);
		int w = (int)holder.getActualWidth();
		int h = (int)holder.getActualHeight();
		EnginePicture src = new EnginePicture(srcWidth, srcHeight);
		src.fill(bgr);
		int sx = cropped ? Math.min(crop[0], srcWidth-1) : 0;
		int sy = cropped ? Math.min(crop[2], srcHeight-1) : 0;
		int sw = Math.max(1, cropped ? srcWidth-crop[0]-crop[1] : srcWidth);
		int sh = Math.max(1, cropped ? srcHeight-crop[2]-crop[3] : srcHeight);
		int dx = 0, dy = 0, dw = w, dh = h;
		boolean wider = (long)sw*h > (long)sh*w;
		if (request.getFitMode() == 1 && wider)
		{
			dh = (int)((long)w*sh/sw);
			dy = (h-dh)/2;
		}
		else if (request.getFitMode() == 1)
		{
			dw = (int)((long)h*sw/sh);
			dx = (w-dw)/2;
		}
		else if (request.getFitMode() == 4 && wider)
		{
			int cut = Math.max(1, (int)((long)sh*w/h));
			sx += (sw-cut)/2;
			sw = cut;
		}
		else if (request.getFitMode() == 4)
		{
			int cut = Math.max(1, (int)((long)sw*h/w));
			sy += (sh-cut)/2;
			sh = cut;
		}
		EnginePicture dst = new EnginePicture(w, h);
		dst.fill(new int[3]);
		dst.draw(src.bytes, srcWidth, sx, sy, sw, sh, dx, dy, dw, dh, false, 100);
		for(int i=0; i<dst.bytes.length; i+=4)
		{
			byte b = dst.bytes[i];
			dst.bytes[i] = dst.bytes[i+2];
			dst.bytes[i+2] = b;
		}
		response.width = w;
		response.height = h;
		response.bytes = dst.bytes;
	}

	/**
	 * The NAL units of start-code (Annex B) data, each after a 4-byte length.
	 */
	private static byte[] lengthPrefixed(ByteBuffer data)
	{
		byte[] buf = new byte[data.remaining()];
		data.duplicate().get(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int start = -1;
		for(int i=0; i<=buf.length; i++)
		{
			boolean startCode = i+3 <= buf.length && buf[i] == 0 && buf[i+1] == 0 && buf[i+2] == 1;
			if (!startCode && i < buf.length)
				continue;
			int end = i;
			while (start >= 0 && end > start && buf[end-1] == 0)
				end--;
			if (start >= 0 && end > start)
			{
				out.write(new byte[] {(byte)((end-start) >> 24), (byte)((end-start) >> 16), (byte)((end-start) >> 8), (byte)(end-start)}, 0, 4);
				out.write(buf, start, end-start);
			}
			start = i+3;
			i += 2;
		}
		return out.toByteArray();
	}

	/**
	 * The engine reads the packets field, as the native library does.
	 */
	private static ThumbnailerRequestPacket[] packets(ThumbnailerRequest request)
	{
		try
		{
			Field field = ThumbnailerRequest.class.getDeclaredField("packets");
			field.setAccessible(true);
			return (ThumbnailerRequestPacket[])field.get(request);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static boolean isKeyFrame(int codec, byte[] frame)
	{
		for(PacketFragment nal : H264Utils.splitNALUnits(frame, 0, frame.length, 4))
		{
			int type = codec == 7 ? nal.getBuffer()[nal.getOffset()] & 0x1F : (nal.getBuffer()[nal.getOffset()] >> 1) & 0x3F;
			if (codec == 7 ? type == 5 : type >= 16 && type <= 23)
				return true;
		}
		return false;
	}

	private static int[] h264Size(byte[] frame)
	{
		RTPPacketCodecConfigInfo config = H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length, 4);
		byte[] avcc = config == null ? null : H264Utils.codecConfigInfoToAVCC(config);
		H264CodecConfigInfo info = avcc == null ? null : H264Utils.decodeAVCC(avcc);
		return info == null ? null : new int[] {info.displayWidth, info.displayHeight};
	}

	private static int[] h265Size(byte[] frame)
	{
		RTPPacketCodecConfigInfo config = H265Utils.extractCodecConfigFromFrame(frame, 0, frame.length, 4);
		byte[] hvcc = config == null ? null : H265Utils.codecConfigInfoToHVCC(config);
		H265CodecConfigInfo info = hvcc == null ? null : H265Utils.decodeHVCC(hvcc);
		return info == null ? null : new int[] {info.getDisplayWidth(), info.getDisplayHeight()};
	}
}
