// Replacement for a library of the media server: an AMF0 ECMA array (an object written with a count)
package com.lanteza.wms.amf;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
	}
}
