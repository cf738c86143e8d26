// Stand-in for the media server: thrown when a licensed feature is not licensed
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String msg)
	{
		super(msg);
	}
}
