package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragmentList;

/**
 * Collects the fragments of one remote engine reply.
 */
public class TranscoderSessionNativeRemoteResponse
{
	private PacketFragmentList fragments = new PacketFragmentList();

	/**
	 * The live list, not a copy: fragments added to it become part of the reply.
	 */
	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * The reply fragments joined in order, or null when there are none.
	 */
	public byte[] toArray()
	{
		return fragments.size() == 0 ? null : fragments.toByteArray(true);
	}
}
