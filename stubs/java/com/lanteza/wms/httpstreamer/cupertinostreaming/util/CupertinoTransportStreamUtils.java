// Replacement for a library of the media server: FLV H.264/H.265 frames to start-code (Annex B) NAL units
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;

public class CupertinoTransportStreamUtils
{
	private static final byte[] START_CODE = {0, 0, 0, 1};

	/**
	 * The NAL units of the FLV video tag (5-byte header, then length-prefixed units), each after a
	 * start code; a key frame gets the parameter sets of the context's config in front.
	 */
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext context, AMFPacket packet)
	{
		CupertinoTransportStreamVideoFrameResult result = new CupertinoTransportStreamVideoFrameResult();
		byte[] data = packet.getData();
		if (data == null || data.length <= 5)
			return result;
		int nalLen = 4;
		if (context.h26xCodecConfigInfo instanceof H264CodecConfigInfo)
			nalLen = ((H264CodecConfigInfo)context.h26xCodecConfigInfo).getNALUnitLen();
		else if (context.h26xCodecConfigInfo instanceof H265CodecConfigInfo)
			nalLen = ((H265CodecConfigInfo)context.h26xCodecConfigInfo).getNALUnitLen();

		if (((data[0] >> 4) & 0x0F) == 1)
		{
			if (context.h264CodecConfigPart != null)
				addWithStartCodes(result, context.h264CodecConfigPart.getNALUnits());
			else if (context.h265CodecConfigPart != null)
				addWithStartCodes(result, context.h265CodecConfigPart.getNALUnits());
		}
		for (PacketFragment nal : H264Utils.splitNALUnits(data, 5, data.length - 5, nalLen))
		{
			result.add(START_CODE, 0, START_CODE.length);
			result.add(nal.getBuffer(), nal.getOffset(), nal.getLen());
		}
		return result;
	}

	private static void addWithStartCodes(CupertinoTransportStreamVideoFrameResult result, List<byte[]> nals)
	{
		for (byte[] nal : nals)
		{
			result.add(START_CODE, 0, START_CODE.length);
			result.add(nal, 0, nal.length);
		}
	}
}
