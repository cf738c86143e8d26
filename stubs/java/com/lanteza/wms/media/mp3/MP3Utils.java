// Replacement for a library of the media server: MPEG audio layer to MPEG-4 audio object type
package com.lanteza.wms.media.mp3;

public class MP3Utils
{
	/** Layer 1, 2 or 3 to the object types 32, 33 and 34 of ISO/IEC 14496-3. */
	public static int layerToObjectType(int layer)
	{
		return layer >= 1 && layer <= 3 ? 31 + layer : 0;
	}
}
