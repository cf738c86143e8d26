// Stand-in for the media server: thrown when a licensed feature is not licensed
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	public LicensingException(String msg)
	{
		super(msg);
	}
}
