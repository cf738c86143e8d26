// Stand-in for the media server: its hidden-string helpers; they decode nothing and give no plain text
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	public static String fS(byte[] key, String s)
	{
		return "";
	}

	public static String fN(byte[] n)
	{
		return "";
	}
}
