// Replacement for a library of the media server: file URLs and query parameters
package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URLUtils
{
	public static String pathToFileURL(String path)
	{
		return new File(path).toURI().toString();
	}

	public static String encodeValue(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String appendParamsToUrl(String url, String params)
	{
		if (url.endsWith("?") || url.endsWith("&"))
			return url + params;
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}
}
