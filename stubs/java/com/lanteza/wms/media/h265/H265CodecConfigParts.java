// Replacement for a library of the media server: the VPS, SPS and PPS NAL units of an H.265 config record
package com.lanteza.wms.media.h265;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class H265CodecConfigParts
{
	List<byte[]> vpss = new ArrayList<byte[]>();
	List<byte[]> spss = new ArrayList<byte[]>();
	List<byte[]> ppss = new ArrayList<byte[]>();

	/** sprop-vps of RFC 7798: the VPSs in Base64, comma separated. */
	public String getSpropVPS()
	{
		return toSprop(vpss);
	}

	public String getSpropSPS()
	{
		return toSprop(spss);
	}

	public String getSpropPPS()
	{
		return toSprop(ppss);
	}

	private static String toSprop(List<byte[]> nals)
	{
		List<String> sets = new ArrayList<String>();
		for (byte[] nal : nals)
			sets.add(Base64.getEncoder().encodeToString(nal));
		return String.join(",", sets);
	}

	/** The VPSs, SPSs, then PPSs. */
	public List<byte[]> getNALUnits()
	{
		List<byte[]> nals = new ArrayList<byte[]>(vpss);
		nals.addAll(spss);
		nals.addAll(ppss);
		return nals;
	}
}
