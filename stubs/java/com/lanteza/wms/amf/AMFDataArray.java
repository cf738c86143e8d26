// Replacement for a library of the media server: an AMF0 strict array
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public void remove(int index)
	{
		items.remove(index);
	}

	public int size()
	{
		return items.size();
	}

	void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(type);
		out.writeInt(items.size());
		for (AMFData item : items)
			item.serialize(out);
	}
}
