// Stand-in for the media server: an HTTP request handed to a provider
package com.lanteza.wms.http;

public interface IHTTPRequest
{
	public String getQueryString();
}
