/*
 * Reorders media packets from several named streams into one timeline on its own thread. Callers
 * register submit timecodes per media type, and each one is stamped with the wall-clock time of
 * its registration. When a packet is added, its submitTimecode is set to the stamp of the nearest
 * registered timecode, and the packet is queued in its stream's audio, video or data list. Every
 * flushInterval milliseconds, run calls flush. While any list head is older than bufferSize
 * milliseconds, flush keeps taking the heads with the lowest packetTimecode across all lists, then
 * sends them in that order outside the lock and prompts the session's sort adder workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Defaults are 500 timecodes kept per map, packets held 750 ms before release, and a 75 ms
	 * sleep between flushes.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	public static final int DEFAULTBUFFERSIZE = 750;
	public static final int DEFAULTFLUSHINTERVAL = 75;

	/**
	 * Ties one of a stream's three lists to its stream, name and type code, so flush can scan
	 * every list in a single pass.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> list = null;
		SorterStream sorterStream = null;
		int packetType = 0;
		String name = null;
		
		public SorterListHolder(SorterStream sorterStream, int pt,LinkedList<TranscoderPacketSorterHolder> list, String name)
		{
			this.sorterStream = sorterStream;
			this.packetType = pt;
			this.list = list;
			this.name = name;
		}
	}

	/**
	 * Records a packet already taken off its list, kept in removal order until it is sent.
	 */
	class SorterItemHolder
	{
		SorterListHolder sorterListHolder = null;
		TranscoderPacketSorterHolder sorterHolder = null;
		
		public SorterItemHolder(SorterListHolder sorterListHolder,TranscoderPacketSorterHolder sorterHolder)
		{
			this.sorterListHolder = sorterListHolder;
			this.sorterHolder = sorterHolder;
		}
	}

	
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audio = null;
		LinkedList<TranscoderPacketSorterHolder> video = null;
		LinkedList<TranscoderPacketSorterHolder> data = null;
		String name = null;
		
		SorterStream(String streamName)
		{
			this.name = streamName;
		}
		
		/**
		 * Copies the list structure, but the new lists share the same packet holder objects.
		 */
		public SorterStream clone()
		{
			SorterStream ss = new SorterStream(name);
			if (audio != null)
			{
				ss.audio = new LinkedList<TranscoderPacketSorterHolder>();
				ss.audio.addAll(audio);
			}
			if (video != null)
			{
				ss.video = new LinkedList<TranscoderPacketSorterHolder>();
				ss.video.addAll(video);
			}
			if (data != null)
			{
				ss.data = new LinkedList<TranscoderPacketSorterHolder>();
				ss.data.addAll(data);
			}
			return ss;
		}
	}
	
	/**
	 * Maps each registered timecode to the wall-clock milliseconds at which it was added, guarded
	 * by its own lock rather than the session lock.
	 */
	class SorterTimecodeMap
	{
		List<Long> addOrder = new ArrayList<Long>();
		SortedMap<Long,Long> timecodeMap = new TreeMap<Long,Long>();
		Object lock = new Object();
		boolean debug = false;
		
		void add(long submitTimecode)
		{
			long tcms = System.currentTimeMillis();
			Long tcmsl = new Long(tcms);
			Long submitTimecodel = new Long(submitTimecode);

			if (debug)
				System.out.println("SorterTimecodeMap.add["+submitTimecodel+"]: "+tcmsl);
			synchronized(lock)
			{
				addOrder.add(submitTimecodel);
				timecodeMap.put(submitTimecodel, tcmsl);
				// Eviction follows addOrder because the TreeMap is ordered by timecode, not by
				// age; the oldest registrations go first.
				while(timecodeMap.size() > TranscoderPacketSorterSession.this.timcodeMapCount)
				{
					Long lastkey = addOrder.remove(0);
					timecodeMap.remove(lastkey);
				}
			}
		}
		
		/**
		 * Returns the stamp of an exact match, else of the nearest key, or -1 if the map is empty.
		 * With keys 100 and 200, a lookup of 160 is 40 from 200 and 60 from 100, so it gets 200's
		 * stamp. A lookup of 150 is a tie and, because the comparison is strict, gets 100's.
		 */
		long lookupTimecode(long packetTimecode)
		{
			Object ret = null;
			Long plong = new Long(packetTimecode);
			synchronized(lock)
			{
				ret = timecodeMap.get(plong);
				if (ret == null && timecodeMap.size() > 0)
				{
					SortedMap<Long,Long> tail = timecodeMap.tailMap(plong);
					SortedMap<Long,Long> head = timecodeMap.headMap(plong);
					if (head.size() <= 0)
						ret = timecodeMap.get(tail.firstKey());
					else
					if (tail.size() <= 0)
						ret = timecodeMap.get(head.lastKey());
					else
					{
						Long tailKey = tail.firstKey();
						Long headKey = head.lastKey();
						if (Math.abs(packetTimecode - tailKey) < Math.abs(packetTimecode - headKey))
							ret = timecodeMap.get(tailKey);
						else
							ret = timecodeMap.get(headKey);
					}
				}
			}
			if (ret != null)
				return (Long)ret;
			else
				return -1;
		}
	}
	
	/**
	 * Keyed by stream name; an entry is created on a stream's first packet, and no method here
	 * removes entries.
	 */
	protected Map<String,SorterStream> sorterStreams = new HashMap<String,SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	
	protected Object lock = new Object();
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Counts flushes; each queued packet records the value that is current when it is added.
	 */
	protected long addIndex = 0;
	protected TranscoderSession transcoderSession = null;
	protected boolean debugLog = false;;
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void addVideoSubmitTimecode(long submitTimecode)
	{
		videoTimecodeMap.add(submitTimecode);
	}

	public void addAudioSubmitTimecode(long submitTimecode)
	{
		audioTimecodeMap.add(submitTimecode);
	}

	public void addDataSubmitTimecode(long submitTimecode)
	{
		dataTimecodeMap.add(submitTimecode);
	}

	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder sh)
	{
		// With no timecode registered (-1), the holder keeps the submitTimecode it arrived with.
		long submitTimecode = videoTimecodeMap.lookupTimecode(sh.packetTimecode);
		if (submitTimecode >= 0)
			sh.submitTimecode = submitTimecode;
		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if (ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}
			if (ss.video == null)
				ss.video = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (ss.video.size() > 0)
			{
				TranscoderPacketSorterHolder last = ss.video.get(ss.video.size()-1);
				// Clamping keeps submitTimecode non-decreasing along each list, so flush only
				// needs the head to know whether anything in that list is due.
				if (sh.submitTimecode < last.submitTimecode)
				{
					// Handle out of order timecodes
					sh.submitTimecode = last.submitTimecode;
				}
			}

			sh.addIndex = addIndex;
			
			ss.video.add(sh);

		}
	}

	/**
	 * Same steps as addVideoPacket, using the audio map and list.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder sh)
	{
		long submitTimecode = audioTimecodeMap.lookupTimecode(sh.packetTimecode);
		if (submitTimecode >= 0)
			sh.submitTimecode = submitTimecode;
		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if (ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}
			if (ss.audio == null)
				ss.audio = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (ss.audio.size() > 0)
			{
				TranscoderPacketSorterHolder last = ss.audio.get(ss.audio.size()-1);
				if (sh.submitTimecode < last.submitTimecode)
				{
					// Handle out of order timecodes
					sh.submitTimecode = last.submitTimecode;
				}
			}

			sh.addIndex = addIndex;

			ss.audio.add(sh);

		}
	}


	/**
	 * Same steps again, for data packets.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder sh)
	{
		long submitTimecode = dataTimecodeMap.lookupTimecode(sh.packetTimecode);
		if (submitTimecode >= 0)
			sh.submitTimecode = submitTimecode;
		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if (ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}
			if (ss.data == null)
				ss.data = new LinkedList<TranscoderPacketSorterHolder>();
			if (ss.data.size() > 0)
			{
				TranscoderPacketSorterHolder last = ss.data.get(ss.data.size()-1);
				if (sh.submitTimecode < last.submitTimecode)
				{
					// Handle out of order timecodes
					sh.submitTimecode = last.submitTimecode;
				}
			}

			sh.addIndex = addIndex;

			ss.data.add(sh);

		}
	}

	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	/**
	 * Read by every map on each add, so a lower value trims each map on its next add.
	 */
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}	

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	/**
	 * Example: with now at 10000 and bufferSize at 750, minTimecode is 9250, so draining continues
	 * while some list head was stamped before 9250.
	 */
	public void flush()
	{
		
		long now = System.currentTimeMillis();
		
		long minTimecode = now - bufferSize;
		
		WMSLogger logger = null;
		
		if (debugLog)
			logger = WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class);
		
		if (logger != null)
			logger.info("TranscoderPacketSorterSession.flush["+getName()+"]: Start: bufferSize:"+bufferSize);
		
		long minTcReverse = -1;

		LinkedList<SorterListHolder> stackedLists = new LinkedList<SorterListHolder>();
		
		synchronized(lock)
		{
			// packet types: 18 data, 8 audio, 9 video
			for(SorterStream ss : sorterStreams.values())
			{
				if (ss.data != null)
					stackedLists.add(new SorterListHolder(ss,18,ss.data,ss.name));
				if (ss.audio != null)
					stackedLists.add(new SorterListHolder(ss,8,ss.audio,ss.name));
				if (ss.video != null)
					stackedLists.add(new SorterListHolder(ss,9,ss.video,ss.name));
			}
			// Incremented under the same lock the add methods hold, so each packet records one
			// consistent flush count.
			addIndex++;
		}
		
		if (stackedLists.size() <= 0)
			return;
				
		LinkedList<SorterItemHolder> sorterItems = new LinkedList<SorterItemHolder>();
		
		while(true)
		{
			
			// Only list heads are checked; this depends on the clamping in the add methods.
			boolean keepGoing = false;
			synchronized(lock)
			{
				for(SorterListHolder sh : stackedLists)
				{
					if (sh.list.size() > 0)
					{
						TranscoderPacketSorterHolder item = sh.list.peek();
						if (item.submitTimecode < minTimecode)
						{
							keepGoing = true;
							break;
						}
					}
				}
			}
			
			if (!keepGoing)
				break;
			
			minTcReverse = -1;
			LinkedList<SorterListHolder> reverseTcItems = new LinkedList<SorterListHolder>();

			synchronized(lock)
			{
				for(SorterListHolder sh : stackedLists)
				{
					if (sh.list.size() > 0)
					{
						TranscoderPacketSorterHolder item = sh.list.peek();
						// Picks the lowest packetTimecode among all heads, due or not, so once
						// anything is due, earlier-timed heads in other lists go out ahead of it;
						// ties collect every list whose head matches.
						if (minTcReverse < 0 || item.packetTimecode < minTcReverse)
						{
							minTcReverse = item.packetTimecode;
							reverseTcItems.clear();
						}
						if (item.packetTimecode == minTcReverse)
							reverseTcItems.add(sh);
					}
				}
			}
			
			if (reverseTcItems.size() <= 0)
				break;
			
			synchronized(lock)
			{
				for(SorterListHolder slh : reverseTcItems)
				{
					// Each round removes every tied head, and so at least one packet, so the loop
					// ends once no head is due or all lists are empty.
					TranscoderPacketSorterHolder sh = slh.list.remove();
					sorterItems.add(new SorterItemHolder(slh,sh));
				}
				reverseTcItems.clear();
			}
		}
		
		// Sending happens outside lock, so callers adding packets are not held up by send, and
		// packets go out in the order they were removed.
		if (sorterItems.size() > 0)
		{
			for(SorterItemHolder sih : sorterItems)
			{
				if (logger != null)
					logger.info("TranscoderPacketSorterSession.flush["+getName()+":"+sih.sorterListHolder.name+"]: Send: type:"+sih.sorterHolder.packetType+" tc:"+sih.sorterHolder.packetTimecode);
				sih.sorterHolder.send();
			}
			
			// The workers are prompted only when this flush sent at least one packet.
			for(TranscoderWorkerSortAdder w : this.transcoderSession.getSortAdderWorkers())
				w.runIfNeeded();
			
		}
		
		if (logger != null)
		{
			synchronized(lock)
			{
				for(SorterStream ss : sorterStreams.values())
				{
					int datacount = -1;
					int audiocount = -1;
					int videocount = -1;

					if (ss.data != null)
					{
						datacount = ss.data.size();
					}
				
					if (ss.audio != null)
					{
						audiocount = ss.audio.size();
					}

					if (ss.video != null)
					{
						videocount = ss.video.size();
					}
					logger.info("TranscoderPacketSorterSession.flush["+getName()+":"+ss.name+"]: Stop: count[a/v/d]:"+audiocount+"/"+videocount+":"+datacount);

				}
			}
		}
	}
	
	/**
	 * An exception from flush is logged and the loop carries on. running is checked both before
	 * and after the sleep, so shutdown ends the thread within about one flushInterval after the
	 * current flush.
	 */
	public void run()
	{
		while(true)
		{
			try
			{
				flush();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class);
				logger.info("TranscoderPacketSorterSession.run["+this.sorterName+"]: "+e.toString());
			}
			
			synchronized(lock)
			{
				if (!running)
					break;
			}
			
			try { Thread.sleep(flushInterval); } catch (Exception e) {}
			
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
	

}
