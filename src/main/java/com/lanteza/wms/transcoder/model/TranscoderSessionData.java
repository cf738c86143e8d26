package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The data track side of a session: the data encodes by destination name, under one lock that
 * the sort adders share.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession transcoderSession)
	{
	}

	/**
	 * Exposed so the sort adders can lock on the same object that guards encodes.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces any encode already registered under the same name.
	 */
	public TranscoderSessionDataEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode();
		synchronized (lock)
		{
			// A HashMap also accepts a null encodeName as a key.
			encodes.put(encodeName, encode);
		}
		// The new encode is returned even when it replaced an existing one, and the old one is no
		// longer reachable through getEncode.
		return encode;
	}

	public TranscoderSessionDataEncode getEncode(String encodeName)
	{
		synchronized (lock)
		{
			return encodes.get(encodeName);
		}
	}
}
