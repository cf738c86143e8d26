// Stand-in for the media server: a property map with typed getters (values may be held as text or as typed objects)
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Long.parseLong(value.toString().trim());
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Double.parseDouble(value.toString().trim());
	}
}
