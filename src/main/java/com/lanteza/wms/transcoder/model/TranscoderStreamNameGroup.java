package com.lanteza.wms.transcoder.model;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named group of renditions (Encodes of the template) published under one stream name. It is
 * ready once every member is published and its encoders have produced output; sending registers
 * it with the transcoder's action listeners, shutdown unregisters it.
 */
public class TranscoderStreamNameGroup
{
	private Object lock = new Object();
	private String name = null;
	private String streamName = null;
	private List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	/**
	 * Makes send and shutdown idempotent: each notifies at most once per registration.
	 */
	private boolean registered = false;

	/**
	 * Expands ${SourceStreamName} in the stream name with the source (or encoder) stream name.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// When encoder info is set, the encoder's stream name takes the place of the transcoder's.
		String srcStreamName = liveStreamTranscoder.getStreamName();
		TranscoderEncoderStreamInfo encoderStreamInfo = transcoderStream.getEncoderStreamInfo();
		if (encoderStreamInfo != null)
			srcStreamName = encoderStreamInfo.getStreamName();

		Map<String, String> variables = new HashMap<String, String>();
		variables.put("SourceStreamName", srcStreamName);
		synchronized(lock)
		{
			this.liveStreamTranscoder = liveStreamTranscoder;
			this.transcoderStream = transcoderStream;
			// The expanded name overwrites the template, so a later init cannot re-expand it with
			// a different source name.
			streamName = SystemUtils.expandEnvironmentVariables(streamName, variables);
		}
	}

	/**
	 * Ready: each member's Encode is enabled and published, and each of its transcoded tracks has
	 * codec info from its encoder. Bitrate ready: each track's bitrate is known (the Encode's
	 * bitrate, or the source bitrate for pass-through).
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		// init must have run first, because liveStreamTranscoder and transcoderStream stay null
		// until it does.
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		// Every member is checked even after a failure, so all the reasons are collected.
		for(TranscoderStreamNameGroupMember member : getMembers())
		{
			String memberName = member.getName();
			TranscoderStreamDestination destination = transcoderStream.getDestination(memberName);
			// A missing or disabled Encode fails both checks, and its track checks are skipped.
			if (destination == null || !destination.isEnable())
			{
				rediness.setNotReady(memberName + ": no enabled encode");
				rediness.setBitrateNotReady(memberName + ": no bitrate");
				continue;
			}

			TranscoderSessionDestination sessionDestination = session.getSessionDestination(memberName);
			// An unpublished member only clears ready; its bitrate checks still run.
			if (sessionDestination == null || sessionDestination.getPublisher() == null)
				rediness.setNotReady(memberName + ": not published");

			if (!destination.isVideoDisable())
			{
				// Pass-through relies on the source bitrate and needs no codec info, because
				// nothing is encoded.
				if (destination.isVideoPassThru())
				{
					if (!session.isSourceVideoBitrateAvailable())
						rediness.setBitrateNotReady(memberName + ": source video bitrate unknown");
				}
				else
				{
					// A bitrate of 0 or below counts as unknown.
					if (destination.getVideo().getBitrate() <= 0)
						rediness.setBitrateNotReady(memberName + ": no video bitrate");
					TranscoderSessionVideoEncode encode = session.getSessionVideo().getEncode(memberName);
					if (encode == null || encode.getCodecInfo() == null)
						rediness.setNotReady(memberName + ": video not encoded yet");
				}
			}

			if (!destination.isAudioDisable())
			{
				if (destination.isAudioPassThru())
				{
					if (!session.isSourceAudioBitrateAvailable())
						rediness.setBitrateNotReady(memberName + ": source audio bitrate unknown");
				}
				else
				{
					if (destination.getAudio().getBitrate() <= 0)
						rediness.setBitrateNotReady(memberName + ": no audio bitrate");
					TranscoderSessionAudioEncode encode = session.getSessionAudio().getEncode(memberName);
					if (encode == null || encode.getCodecInfo() == null)
						rediness.setNotReady(memberName + ": audio not encoded yet");
				}
			}
		}
	}

	/**
	 * Registers the group once.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		// The flag is flipped under the lock, but the notify runs outside it, so listeners can
		// call back into the group.
		synchronized(lock)
		{
			if (registered)
				return;
			// Set before notifying, so a concurrent second send returns early.
			registered = true;
		}
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info("TranscoderStreamNameGroup.send[" + liveStreamTranscoder.getContextStr() + "]: Register name group: " + name + " streamName: " + getStreamName() + " members: " + getMemberCount());
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
	}

	/**
	 * Unregisters the group if it was sent.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (!registered)
				return;
			// Cleared first, so a later send registers the group again.
			registered = false;
		}
		liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}

	/**
	 * The group then shares the lock of the name groups that hold it.
	 */
	public void setLock(Object lock)
	{
		// Call this before the group is shared; the members and the stream name are then guarded
		// by the new lock.
		this.lock = lock;
	}

	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
		}
	}

	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}

	/**
	 * A copy, in template order.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderStreamNameGroupMember>(members);
		}
	}
}
