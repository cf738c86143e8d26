// Stand-in for the media server: its table of hidden strings; it holds none, so every entry is empty
package com.lanteza.wms.module;

public class ModuleConnect
{
	public static byte[] getN(int index)
	{
		return new byte[0];
	}
}
