package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Side data of one source video frame (SEI NAL units and packet extra data), kept by presentation
 * timecode so an encoder can copy it onto the matching output frame.
 */
public class TranscoderVideoFrameInfo
{
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, ?> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
	}

	public void setSEINALUnits(List<byte[]> nalUnits)
	{
		seiNALUnits = new ArrayList<IPacketFragment>();
		for (byte[] nalUnit : nalUnits)
			seiNALUnits.add(new PacketFragment(nalUnit, 0, nalUnit.length));
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	/**
	 * The values are the packet's extra data items, whatever the map type of the clone.
	 */
	public void setExtraData(Map<String, ?> extraData)
	{
		this.extraData = extraData;
	}

	@SuppressWarnings("unchecked")
	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return (Map<String, IAMFPacketExtraData>)extraData;
	}
}
