package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * The configured overlay images, keyed by overlay index.
 */
public interface ITranscoderOverlayImages
{
	/**
	 * The index is the key in getOverlayImages, so a map holds only one image per index.
	 */
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame frame);

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
