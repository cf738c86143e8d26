// Replacement for a library of the media server: an AMF0 object (named values in insertion order)
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	private Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		return new ArrayList<AMFData>(members.values()).get(index);
	}

	public String getString(String key)
	{
		AMFData value = members.get(key);
		return value == null ? null : stringOf(value);
	}

	public void put(String key, AMFData value)
	{
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		members.put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		members.put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		members.put(key, new AMFDataItem(value));
	}

	public void remove(String key)
	{
		members.remove(key);
	}

	public int size()
	{
		return members.size();
	}

	/** Reads key/value pairs up to the empty key and end marker. */
	void readEntries(ByteBuffer buf)
	{
		while (buf.hasRemaining())
		{
			int len = buf.getShort() & 0xFFFF;
			if (len == 0 && buf.get(buf.position()) == MARKER_OBJECT_END)
			{
				buf.get();
				break;
			}
			String key = readString(buf, len);
			members.put(key, deserialize(buf));
		}
	}

	void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(type);
		if (type == DATA_TYPE_MIXED_ARRAY)
			out.writeInt(members.size());
		for (Map.Entry<String, AMFData> entry : members.entrySet())
		{
			writeShortString(out, entry.getKey());
			entry.getValue().serialize(out);
		}
		out.writeShort(0);
		out.writeByte(MARKER_OBJECT_END);
	}
}
