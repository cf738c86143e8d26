/*
 * Keeps a registry of stream name groups, keyed by name, and starts those groups once transcoding
 * begins. init sends each non-empty group that is already ready and hands the rest to a daemon
 * DelayStart thread. That thread polls the pending groups until they become ready, a timeout
 * passes, or shutdown sets its running flag to false. Every access to the map goes through the
 * shared lock object, which addNameGroup also gives to each group. Callers get copies, and group
 * init, send and shutdown run on those copies outside the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Polls the pending groups every interval milliseconds and sends each one, then drops it, once
	 * its readiness check passes. The thread exits when the list is empty, when running turns
	 * false, or after the last check.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> delayList = null;
		int interval = 75;
		/**
		 * Milliseconds, counted from when the session starts carrying media, before the last check
		 * runs; init replaces this default with the transcoder's configured value.
		 */
		long timeout = 5000;
		LiveStreamTranscoder liveStreamTranscoder = null;
		/**
		 * Set to false by shutdown; it is checked after each group and after each pass.
		 */
		boolean running = true;

		public void run() 
		{
			// Stays -1 until the session shows media, so no timeout can run out before then, and
			// the thread keeps polling for as long as media is absent.
			long startTime = -1;
			for(;;)
			{
				long curTime = System.currentTimeMillis();
				
				if (startTime < 0)
				{
					TranscoderSession tSession = this.liveStreamTranscoder.getTranscodingSession();
					if (tSession != null)
					{
						// Media counts as flowing once more than 2 audio and more than 2 video
						// packets are processed, or more than 15 of either alone: 3 audio and 3
						// video qualify, as do 0 audio and 16 video.
						if (tSession.getMediaPacketsAudioProcessed() > 2 && tSession.getMediaPacketsVideoProcessed() > 2)
						{
							startTime = curTime;
						}
						else if (tSession.getMediaPacketsAudioProcessed() > 15 || tSession.getMediaPacketsVideoProcessed() > 15)
						{
							startTime = curTime;
						}
					}
				}

				// Iterates a copy because groups are removed from delayList inside the loop.
				List<TranscoderStreamNameGroup> tmpList = new ArrayList<TranscoderStreamNameGroup>();
				tmpList.addAll(delayList);

				// With timeout 5000 and a start at t=1000, passes up to t=6000 are normal and the
				// first pass after that is the last check.
				boolean lastCheck = (startTime >= 0 && (curTime - startTime) > this.timeout);

				for(TranscoderStreamNameGroup nameGroup : tmpList)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					rediness.setLastCheck(lastCheck);
					nameGroup.checkRediness(rediness);
					// On the last check, a group that is only bitrate-ready is also sent rather
					// than left unsent.
					if (rediness.isReady() || lastCheck && rediness.isBitrateReady())
					{
						nameGroup.send(liveStreamTranscoder);
						delayList.remove(nameGroup);
					}
					if (!running)
						break;
				}
				// After the last check, each group still pending is checked again and logged with
				// its reason, and the thread exits without sending it.
				if (lastCheck)
				{
					for(TranscoderStreamNameGroup nameGroup : delayList)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn("TranscoderStreamNameGroups#DelayStart.run["+this.liveStreamTranscoder.getContextStr()+"]: Name group could not be resolved: "+nameGroup.getName()+" reason:["+rediness+"]");
					}
					break;
				}
				// Sleeps only while groups remain; an empty list ends the thread.
				if (delayList.size() > 0 && running)
					try { Thread.sleep(interval); } catch (Exception e) {}
				else
					break;

				if (!running)
					break;
			}

			// Clears the owner's reference when the thread exits, so a later shutdown finds
			// nothing to stop; a newer thread's reference is left in place.
			if (delayStart == this)
				delayStart = null;
		}
	}
	
	/**
	 * Given to every added group through setLock, so the groups and this registry lock on the same
	 * object.
	 */
	protected Object lock = new Object();
	protected Map<String,TranscoderStreamNameGroup> members = new HashMap<String,TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;

	/**
	 * Group init and the readiness check run for every member, but only groups with at least one
	 * member are sent or delayed; empty groups are skipped. A DelayStart thread is created only
	 * when some group is not yet ready.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> tmpMembers = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			tmpMembers.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> delayList = new ArrayList<TranscoderStreamNameGroup>();
		for(TranscoderStreamNameGroup member : tmpMembers)
		{
			member.init(liveStreamTranscoder, transcoderStream);

			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			member.checkRediness(rediness);
			if (member.getMemberCount() > 0)
			{
				if (rediness.isReady())
					member.send(liveStreamTranscoder);
				else
					delayList.add(member);
			}
		}

		if (delayList.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName("TranscoderStreamNameGroups#delayStart["+liveStreamTranscoder.getContextStr()+"]");
			delayStart.setDaemon(true);
			delayStart.delayList = delayList;
			delayStart.timeout = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.liveStreamTranscoder = liveStreamTranscoder;
			delayStart.start();
		}
	}

	/**
	 * Stops any delay thread, then calls shutdown on each registered group, whether or not that
	 * group was ever sent.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Only asks the thread to stop; it exits at its next check and is not joined. The field
		// is read once, as the thread may clear it at any time.
		DelayStart delayStart = this.delayStart;
		if (delayStart != null)
			delayStart.running = false;
		this.delayStart = null;

		List<TranscoderStreamNameGroup> tmpMembers = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			tmpMembers.addAll(members.values());
		}
		
		for(TranscoderStreamNameGroup member : tmpMembers)
		{
			member.shutdown(liveStreamTranscoder);
		}
	}
	
	/**
	 * A group whose name is already in the map replaces the earlier entry, and the earlier group
	 * keeps its lock reference.
	 */
	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}

	/**
	 * Removes by the group's name, so whatever group is registered under that name is removed,
	 * even a different instance; returns null when none is.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = members.remove(nameGroup.getName());
		}
		
		return ret;
	}

	public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = members.remove(nameGroupName);
		}
		
		return ret;
	}

	public TranscoderStreamNameGroup getNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = members.get(nameGroupName);
		}
		
		return ret;
	}

	/**
	 * Returns a snapshot, so later changes to the registry do not show in it, and changes to the
	 * set do not reach the registry.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> ret = new HashSet<String>();
		synchronized(lock)
		{
			ret.addAll(members.keySet());
		}
		
		return ret;
	}
	
	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> ret = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			ret.addAll(members.values());
		}
		
		return ret;
	}


}
