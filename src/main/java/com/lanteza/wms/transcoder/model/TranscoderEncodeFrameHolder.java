package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * An encoder queue entry: either a decoded frame to encode or a packet to pass through; the other
 * field stays null.
 */
public class TranscoderEncodeFrameHolder
{
	/**
	 * Readers tell the two kinds apart by which field is non-null. A null constructor argument
	 * leaves both fields null.
	 */
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
