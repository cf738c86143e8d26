package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	/**
	 * A mutable box for one long, so a callee can hand a value back through it.
	 */
	public long value = 0;
}
