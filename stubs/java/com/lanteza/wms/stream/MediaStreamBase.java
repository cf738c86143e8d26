// Stand-in for the media server: base of the streams; sinfo is the server's licence record, empty (no licence installed)
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaStreamBase
{
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
