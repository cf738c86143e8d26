// Replacement for a library of the media server: the codec config a video frame is prepared with
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class CupertinoTransportStreamVideoFrameContext
{
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	/** The decoded H.264 or H.265 config; gives the length of the NAL unit lengths. */
	public ICodecConfigInfoVideo h26xCodecConfigInfo = null;
}
