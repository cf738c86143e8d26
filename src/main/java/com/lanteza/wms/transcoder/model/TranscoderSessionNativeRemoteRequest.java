package com.lanteza.wms.transcoder.model;

/**
 * A remote engine request, sent as a single packet that holds the whole message.
 */
public class TranscoderSessionNativeRemoteRequest
{
	private byte[] message = null;

	/**
	 * The header is the whole request message.
	 */
	public void setHeader(byte[] message)
	{
		this.message = message;
	}

	public TranscoderPacket[] serialize()
	{
		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = message;
		// setHeader must run first; with no message set, message.length throws here.
		packet.len = message.length;
		return new TranscoderPacket[] {packet};
	}
}
