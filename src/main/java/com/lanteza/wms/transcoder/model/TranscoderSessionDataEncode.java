package com.lanteza.wms.transcoder.model;

/**
 * Data encode state of one destination, handed to listeners.
 */
public class TranscoderSessionDataEncode
{
	private Object lock = new Object();
	private String name = null;

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
