package com.lanteza.wms.transcoder.thumbnailer;

/**
 * The picture the engine returns for a ThumbnailerRequest: width x height pixels of the
 * request's format (ThumbnailerRequest.FORMAT_RGBA: 4 bytes each, R, G, B, A).
 */
public class ThumbnailerResponse
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public long timecode = 0;
}
