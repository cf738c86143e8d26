// Stand-in for the media server: the HTTP response a provider writes
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public void setResponseCode(int code);

	public OutputStream getOutputStream();
}
