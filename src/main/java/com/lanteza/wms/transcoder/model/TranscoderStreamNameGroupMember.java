package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.medialist.MediaListRendition;

/**
 * One member of a name group: the name of an Encode of the template and its rendition details.
 */
public class TranscoderStreamNameGroupMember
{
	private String name = null;
	/**
	 * Created with the member, so getMediaListRendition never returns null.
	 */
	private MediaListRendition mediaListRendition = new MediaListRendition();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}
}
