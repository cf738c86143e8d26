package com.lanteza.wms.transcoder.encoder;

import com.lanteza.wms.stream.publish.Publisher;

/**
 * One published encoder stream fed by a capture device.
 */
public class TranscoderEncoderStreamSession
{
	private long deviceId = -1;
	private Publisher publisher = null;

	/**
	 * Both values are fixed at construction, since the class has no setters.
	 */
	public TranscoderEncoderStreamSession(long deviceId, Publisher publisher)
	{
		this.deviceId = deviceId;
		this.publisher = publisher;
	}

	public long getDeviceId()
	{
		return deviceId;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}
}
