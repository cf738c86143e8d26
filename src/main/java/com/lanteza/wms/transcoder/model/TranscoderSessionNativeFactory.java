package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.server.Server;

/**
 * Picks the engine bridge: the JNI library, or the remote form when the server property
 * transcoderNativeRemote is true.
 */
public class TranscoderSessionNativeFactory
{
	public static ITranscoderSessionNative createTranscoderSessionNative(int type)
	{
		// The property is read on every call and defaults to false, which gives the JNI bridge.
		if (Server.getInstance().getProperties().getPropertyBoolean("transcoderNativeRemote", false))
			return new TranscoderSessionNativeRemote();
		return new TranscoderSessionNative();
	}
}
