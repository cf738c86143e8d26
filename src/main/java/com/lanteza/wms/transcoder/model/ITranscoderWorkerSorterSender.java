package com.lanteza.wms.transcoder.model;

/**
 * Takes the packets that the packet sorter releases for one destination.
 */
public interface ITranscoderWorkerSorterSender
{
	/**
	 * Called from TranscoderPacketSorterHolder.send with that holder itself.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
}
