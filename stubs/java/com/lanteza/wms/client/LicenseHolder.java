// Stand-in for the media server: a client's licence state; no licence is ever granted
package com.lanteza.wms.client;

public class LicenseHolder
{
	public boolean isValid()
	{
		return false;
	}
}
