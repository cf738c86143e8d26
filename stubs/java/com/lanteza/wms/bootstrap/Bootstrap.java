// Stand-in for the media server: install folders and run-mode flags, read from Java system properties
package com.lanteza.wms.bootstrap;

import java.io.File;
import java.nio.file.Paths;

public class Bootstrap
{
	private static final int HOME_APPLICATIONS = 1;
	private static final int HOME_CONFIG = 2;

	/**
	 * The server home is -Dwms.home (default: the working folder); index 1 is its "applications"
	 * folder, index 2 its "conf" folder, any other index the home itself.
	 */
	public static String getServerHome(int index)
	{
		String home = Paths.get(System.getProperty("wms.home", ".")).toAbsolutePath().normalize().toString();
		if (index == HOME_APPLICATIONS)
			return home + File.separator + "applications";
		if (index == HOME_CONFIG)
			return home + File.separator + "conf";
		return home;
	}

	public static String getNativeLibPath()
	{
		return Paths.get(System.getProperty("wms.nativeLibPath", "target/native")).toAbsolutePath().normalize().toString();
	}

	/**
	 * Null when no config server is set.
	 */
	public static String getConfigURL()
	{
		return System.getProperty("wms.configURL");
	}

	public static boolean isRunModeService()
	{
		return Boolean.getBoolean("wms.runModeService");
	}

	public static boolean isNativeWindows()
	{
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isCaptureBuild()
	{
		return Boolean.getBoolean("wms.captureBuild");
	}
}
