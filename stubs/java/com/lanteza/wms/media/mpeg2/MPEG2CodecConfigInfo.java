// Replacement for a library of the media server: what an MPEG-2 video sequence header says about the picture
package com.lanteza.wms.media.mpeg2;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profile = 0;
	public int level = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;
}
