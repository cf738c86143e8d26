/*
 * Queues sorted packet holders and, when run, sends them in arrival order to one stream
 * destination's publisher as audio, video or data. init must be called first: it resolves the
 * destination name, the session data and the destination, and takes the session data lock as this
 * worker's lock. Queueing, the work check and draining therefore share one monitor, while
 * publishing happens under the destination's own lock. Each add method starts a packet with its
 * fragment count, timecode and extra data, then appends the fragments in list order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	List<TranscoderPacketSorterHolder> packetsWaiting = new ArrayList<TranscoderPacketSorterHolder>();
	String name = null;
	
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public TranscoderWorkerSortAdder()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(liveStreamTranscoder);
		
		name = transcoderStreamDestination.getName();
		
		// These are read from the inherited transcodingSession right after super.init has been
		// given the transcoder.
		sessionData=transcodingSession.getSessionData();  
		sessionDestination = transcodingSession.getSessionDestination(name);
		
		this.lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when packets are still queued.
			if(!active)
				return false;
			
			return (packetsWaiting.size()>0);
		}
	}

	public  void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			// Holders are appended only, and run removes from the head, so publishing order is
			// arrival order.
			packetsWaiting.add(holder);
		}
	}
	
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean ret = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				// With no publisher the packet is dropped, but the method still returns true;
				// false is returned only when an exception is caught.
				if(publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					// The raw double cast lets the fragment list be iterated as IPacketFragment;
					// it is unchecked.
					for (IPacketFragment f : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(f.getBuffer(),f.getOffset(),f.getLen());
				}
				ret = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error("TranscoderWorkerSortAdder.addVideo["+name+"] ", ex);
		}
		
		return ret;
	}

	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean ret = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				if(publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment f : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addAudioDataInc(f.getBuffer(),f.getOffset(),f.getLen());
				}
				ret = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error("TranscoderWorkerSortAdder.addAudio["+name+"] ", ex);
		}
		
		return ret;
	}

	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean ret = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment f : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(f.getBuffer(),f.getOffset(),f.getLen());
				}
				ret = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error("TranscoderWorkerSortAdder.addData["+name+"] ", ex);
		}
	
		return ret;
	}

	@Override
	public void run()
	{
		while(true)
		{
			TranscoderPacketSorterHolder holder=null;
			// The session data lock is held only to take the head holder. Publishing happens
			// outside it, so addSorterPacket is not blocked while a packet is sent.
			synchronized(lock)
			{
				int packetsWaitingSize = packetsWaiting.size();
				// An empty queue clears isRunning inside the same lock that addSorterPacket uses,
				// then ends the run.
				if(packetsWaitingSize <= 0)
				{
					isRunning = false;
					break;
				}
				holder = packetsWaiting.remove(0);
			}
			// Any other packet type is dropped without logging, and the add methods' return values
			// are ignored.
			switch(holder.packetType)
			{
				case 8: // audio
					addAudio(holder);
					break;
				case 9: // video
					addVideo(holder);
					break;
				case 18: // data
					addData(holder);
					break;
			}
		}
	}
}
