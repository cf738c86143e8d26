// Stand-in for the media server: a stream whose timecodes can be reset
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
