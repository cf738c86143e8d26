// Replacement for a library of the media server: the frame rate and data rates (kbit/s) of an onMetaData
package com.lanteza.util;

public class OnMetadataBasic
{
	public double framerate = 0;
	public double audiodatarate = 0;
	public double videodatarate = 0;
}
