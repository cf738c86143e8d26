package com.lanteza.wms.transcoder.model;

public class TranscoderNativeArrayLong
{
	/**
	 * Null until filled, so readers must check it before use.
	 */
	public long[] value = null;
}
