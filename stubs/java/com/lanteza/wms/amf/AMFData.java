// Replacement for a library of the media server: base of the AMF0 values, with the AMF0 reader
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0x00;
	public static final int DATA_TYPE_BOOLEAN = 0x01;
	public static final int DATA_TYPE_STRING = 0x02;
	public static final int DATA_TYPE_OBJECT = 0x03;
	public static final int DATA_TYPE_NULL = 0x05;
	public static final int DATA_TYPE_UNDEFINED = 0x06;
	public static final int DATA_TYPE_MIXED_ARRAY = 0x08;
	public static final int DATA_TYPE_ARRAY = 0x0A;
	public static final int DATA_TYPE_DATE = 0x0B;
	static final int MARKER_LONG_STRING = 0x0C;
	static final int MARKER_OBJECT_END = 0x09;

	protected int type;

	public int getType()
	{
		return type;
	}

	abstract void serialize(DataOutputStream out) throws IOException;

	/** Reads one AMF0 value at the buffer's position. */
	static AMFData deserialize(ByteBuffer buf)
	{
		int marker = buf.get() & 0xFF;
		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(buf.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(buf.get() != 0);
			case DATA_TYPE_STRING:
				return new AMFDataItem(readString(buf, buf.getShort() & 0xFFFF));
			case MARKER_LONG_STRING:
				return new AMFDataItem(readString(buf, buf.getInt()));
			case DATA_TYPE_NULL:
			case DATA_TYPE_UNDEFINED:
				return new AMFDataItem(marker, null);
			case DATA_TYPE_DATE:
				AMFDataItem date = new AMFDataItem(DATA_TYPE_DATE, buf.getDouble());
				buf.getShort(); // time zone, reserved
				return date;
			case DATA_TYPE_OBJECT:
				AMFDataObj obj = new AMFDataObj();
				obj.readEntries(buf);
				return obj;
			case DATA_TYPE_MIXED_ARRAY:
				buf.getInt(); // count hint: the entries end with the end marker
				AMFDataMixedArray mixed = new AMFDataMixedArray();
				mixed.readEntries(buf);
				return mixed;
			case DATA_TYPE_ARRAY:
				AMFDataArray array = new AMFDataArray();
				for (int i = buf.getInt(); i > 0; i--)
					array.add(deserialize(buf));
				return array;
		}
		throw new IllegalArgumentException("AMF0 type not supported: " + marker);
	}

	static String readString(ByteBuffer buf, int len)
	{
		byte[] bytes = new byte[len];
		buf.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** A string with a 16-bit length and no marker, as object keys are written. */
	static void writeShortString(DataOutputStream out, String str) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	/** The text of a scalar value, null for null values and containers. */
	static String stringOf(AMFData data)
	{
		Object value = data instanceof AMFDataItem ? ((AMFDataItem)data).getValue() : null;
		return value == null ? null : value.toString();
	}
}
