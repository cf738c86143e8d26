package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * Queue of runtime overlay changes keyed by overlay index; a null value means "clear".
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame frame);

	public void clearOverlay(int index);

	public boolean isOverlayAvailable();

	/**
	 * Values may be null (a clear), so check each frame before drawing it.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
