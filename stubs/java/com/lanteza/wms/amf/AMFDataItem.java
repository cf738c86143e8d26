// Replacement for a library of the media server: an AMF0 scalar (number, boolean, string, date, null)
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AMFDataItem extends AMFData
{
	private Object value;

	AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public AMFDataItem(String value)
	{
		this(value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING, value);
	}

	public AMFDataItem(int value)
	{
		this(DATA_TYPE_NUMBER, Double.valueOf(value));
	}

	public AMFDataItem(long value)
	{
		this(DATA_TYPE_NUMBER, Double.valueOf(value));
	}

	public AMFDataItem(double value)
	{
		this(DATA_TYPE_NUMBER, Double.valueOf(value));
	}

	public AMFDataItem(boolean value)
	{
		this(DATA_TYPE_BOOLEAN, Boolean.valueOf(value));
	}

	/** A Double (number, or date in ms), Boolean, String, or null. */
	public Object getValue()
	{
		return value;
	}

	void serialize(DataOutputStream out) throws IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.writeByte(type);
				out.writeDouble((Double)value);
				break;
			case DATA_TYPE_BOOLEAN:
				out.writeByte(type);
				out.writeByte((Boolean)value ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				if (bytes.length > 0xFFFF)
				{
					out.writeByte(MARKER_LONG_STRING);
					out.writeInt(bytes.length);
				}
				else
				{
					out.writeByte(type);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			case DATA_TYPE_DATE:
				out.writeByte(type);
				out.writeDouble((Double)value);
				out.writeShort(0);
				break;
			default:
				out.writeByte(type);
		}
	}
}
