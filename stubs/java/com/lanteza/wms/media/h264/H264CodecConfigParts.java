// Replacement for a library of the media server: the SPS and PPS NAL units of an H.264 config record
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.lanteza.util.BufferUtils;

public class H264CodecConfigParts
{
	List<byte[]> spss = new ArrayList<byte[]>();
	List<byte[]> ppss = new ArrayList<byte[]>();

	/** profile_idc, constraint flags and level_idc of the first SPS as six hex digits (RFC 6184). */
	public String getProfileLevelIdStr()
	{
		return spss.isEmpty() || spss.get(0).length < 4 ? null : BufferUtils.encodeHexString(spss.get(0), 1, 3);
	}

	/** The SPSs and PPSs in Base64, comma separated (RFC 6184). */
	public String getSpropParameterSetsStr()
	{
		List<String> sets = new ArrayList<String>();
		for (byte[] nal : getNALUnits())
			sets.add(Base64.getEncoder().encodeToString(nal));
		return String.join(",", sets);
	}

	/** The SPSs, then the PPSs. */
	public List<byte[]> getNALUnits()
	{
		List<byte[]> nals = new ArrayList<byte[]>(spss);
		nals.addAll(ppss);
		return nals;
	}
}
