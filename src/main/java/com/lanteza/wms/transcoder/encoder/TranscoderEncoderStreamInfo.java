package com.lanteza.wms.transcoder.encoder;

/**
 * Marks a stream as fed by a capture device: the device and the public stream name.
 */
public class TranscoderEncoderStreamInfo
{
	private String streamName = null;
	/**
	 * Stays -1 until setCaptureDeviceId is called.
	 */
	private long captureDeviceId = -1;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getCaptureDeviceId()
	{
		return captureDeviceId;
	}

	public void setCaptureDeviceId(long captureDeviceId)
	{
		this.captureDeviceId = captureDeviceId;
	}
}
