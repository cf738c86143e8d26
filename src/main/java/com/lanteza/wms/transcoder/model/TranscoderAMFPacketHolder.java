package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for a decoder. systime is the wall-clock time it was queued, which the
 * behind filter uses to measure how far the transcode lags.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	/**
	 * Set at construction, so the measured lag includes the time spent waiting in the queue.
	 */
	public long systime = System.currentTimeMillis();
	public boolean isDoubleRateGetFrame = false;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
