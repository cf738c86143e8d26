package com.lanteza.wms.transcoder.model;

/**
 * Lets a call return a string through its argument; value starts out null.
 */
public class TranscoderStringByReference
{
	public String value = null;
}
