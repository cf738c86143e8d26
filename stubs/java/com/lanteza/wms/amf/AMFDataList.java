// Replacement for a library of the media server: the sequence of AMF0 values of a data message, parsed and serialised
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	/** Parses the AMF0 values in len bytes at offset. */
	public AMFDataList(byte[] data, int offset, int len)
	{
		ByteBuffer buf = ByteBuffer.wrap(data, offset, len);
		while (buf.hasRemaining())
			items.add(AMFData.deserialize(buf));
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public String getString(int index)
	{
		return AMFData.stringOf(items.get(index));
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public void add(int index, AMFData item)
	{
		items.add(index, item);
	}

	public void remove(int index)
	{
		items.remove(index);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (AMFData item : items)
				item.serialize(out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
