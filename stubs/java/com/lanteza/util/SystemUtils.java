// Replacement for a library of the media server: expands ${name} variables in a string
package com.lanteza.util;

import java.util.Map;

public class SystemUtils
{
	/** Replaces each ${name} whose name is a key of the map with its value; other text is kept. */
	public static String expandEnvironmentVariables(String str, Map<String, String> variables)
	{
		if (str == null)
			return null;
		for (Map.Entry<String, String> entry : variables.entrySet())
		{
			if (entry.getValue() != null)
				str = str.replace("${" + entry.getKey() + "}", entry.getValue());
		}
		return str;
	}
}
