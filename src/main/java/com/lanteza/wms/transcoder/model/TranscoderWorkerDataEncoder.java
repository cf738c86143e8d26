package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * The data track of one destination. Source data packets and the onMetaData rebuilt by the
 * session destination are queued and published in order, through the packet sorter when there is
 * one, otherwise straight to the destination's publisher. Source onMetaData is not passed on: it
 * goes to the session destination, which rebuilds it for the rendition.
 */
public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderWorkerSortAdder sortAdder = null;
	private List<AMFPacket> packetsWaiting = new LinkedList<AMFPacket>();

	public TranscoderWorkerDataEncoder()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData transcoderStreamDestinationData)
	{
		name = transcoderStreamDestinationData.getDestination().getName();
		contextStr = liveStreamTranscoder.getContextStr() + ":" + name;
		super.init(liveStreamTranscoder);

		sessionDestination = transcodingSession.getSessionDestination(name);
		sortAdder = transcodingSession.getSortAdderWorker(name);
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetsWaiting.add(packet);
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		addPassThroughPacket(packet);
	}

	/**
	 * The isResetStream flag needs nothing more here: the destination rebuilds its onMetaData
	 * from every source onMetaData it gets.
	 */
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isResetStream)
	{
		if (sessionDestination != null)
			sessionDestination.updateOnMetadata(packet, timecode, isDataFrame(packet));
	}

	/**
	 * True for the "@setDataFrame", "onMetaData", {...} form, false for a plain onMetaData event.
	 */
	private boolean isDataFrame(AMFPacket packet)
	{
		try
		{
			byte[] data = packet.getData();
			int offset = (data.length > 0 && data[0] == 0x00) ? 1 : 0;
			AMFDataList amfDataList = new AMFDataList(data, offset, packet.getSize() - offset);
			return amfDataList.size() > 0 && amfDataList.get(0).getType() == AMFData.DATA_TYPE_STRING && amfDataList.getString(0).equals("@setDataFrame");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return packetsWaiting.size() > 0;
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			AMFPacket packet = null;
			synchronized (lock)
			{
				if (!active || packetsWaiting.size() <= 0)
				{
					isRunning = false;
					break;
				}
				packet = packetsWaiting.remove(0);
			}

			try
			{
				// 18 is the sorter's and sort adder's type for data packets, AMF0 or AMF3.
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdder, 18, packet.getAbsTimecode(), null);
				holder.addFragment(packet.getData(), 0, packet.getSize());

				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
					packetSorter.addDataPacket(name, holder);
				else if (sortAdder != null)
					sortAdder.addData(holder);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerDataEncoder.class).error("TranscoderWorkerDataEncoder.run[" + getContextStr() + "] ", e);
			}
		}
	}
}
