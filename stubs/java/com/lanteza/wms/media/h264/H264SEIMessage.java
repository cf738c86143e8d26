// Replacement for a library of the media server: one SEI message (payload type and payload) of an H.264 frame
package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	int payloadType;
	byte[] payload;
	int seiUnitID;

	H264SEIMessage(int payloadType, byte[] payload, int seiUnitID)
	{
		this.payloadType = payloadType;
		this.payload = payload;
		this.seiUnitID = seiUnitID;
	}

	/** 4 is user data registered by ITU-T T.35, the carrier of CEA-608/708 captions. */
	public int getPayloadType()
	{
		return payloadType;
	}

	/** Index of the SEI NAL unit of the frame that holds this message; -1 for the frame's first. */
	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
