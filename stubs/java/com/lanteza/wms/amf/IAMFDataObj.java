// Replacement for a library of the media server: an AMF0 value holding named values (object or ECMA array)
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public void remove(String key);
}
