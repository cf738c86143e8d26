// Stand-in for the media server: stream-name helpers
package com.lanteza.wms.util;

public class ModuleUtils
{
	/**
	 * Splits "ext:name" or "name.ext" into {name, ext}; a name with neither gets defaultExt.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		int index = streamName.indexOf(':');
		if (index > 0)
			return new String[] {streamName.substring(index + 1), streamName.substring(0, index)};
		index = streamName.lastIndexOf('.');
		if (index > 0)
			return new String[] {streamName.substring(0, index), streamName.substring(index + 1)};
		return new String[] {streamName, defaultExt};
	}
}
