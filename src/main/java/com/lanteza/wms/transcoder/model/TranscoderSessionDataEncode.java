package com.lanteza.wms.transcoder.model;

/**
 * Data encode state of one destination, handed to listeners.
 */
public class TranscoderSessionDataEncode
{
	public void setLock(Object lock)
	{
	}
}
