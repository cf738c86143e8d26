package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded transcoder template: the source, the destinations in template order, the video
 * pipeline, the scaler and the name groups, plus the encoder and capture info when the source is a
 * capture device.
 */
public class TranscoderStream
{
	/**
	 * Guards the destinations and the encoder and capture info. Source, pipeline, scaler and name
	 * groups are set at construction and never replaced.
	 */
	private Object lock = new Object();
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * LinkedHashMap keeps template order. Putting a name again replaces its destination but keeps
	 * its first position.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new LinkedHashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamPipelineVideo pipelineVideo = new TranscoderStreamPipelineVideo();
	private TranscoderStreamScaler scaler = new TranscoderStreamScaler();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	private TranscoderEncoderStreamInfo encoderStreamInfo = null;
	private TranscoderCaptureSessionInfo captureSessionInfo = null;

	/**
	 * Runs after the session init; starts the scaler settings and the name groups.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream parentTranscoderStream)
	{
		scaler.init(this, liveStreamTranscoder, parentTranscoderStream);
		nameGroups.init(liveStreamTranscoder, this);
	}

	/**
	 * The source stream closed: the name groups are stopped and unregistered.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Does the same work as shutdown.
		nameGroups.shutdown(liveStreamTranscoder);
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * True while no destination is loaded, i.e. no template was loaded.
	 */
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return destinations.isEmpty();
		}
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(lock)
		{
			return destinations.get(name);
		}
	}

	public void putDestination(String name, TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			destinations.put(name, destination);
		}
	}

	/**
	 * A copy, in template order.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderStreamDestination>(destinations.values());
		}
	}

	/**
	 * A true video encode is an enabled destination whose video track exists, is not disabled and
	 * is not passed through.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		// Iterates a copy, so no lock is held while calling into the destinations.
		for(TranscoderStreamDestination destination : getDestinations())
		{
			if (destination.isEnable() && !destination.isVideoDisable() && !destination.isVideoPassThru())
				count++;
		}
		return count;
	}

	/**
	 * An enabled destination with pass-through video; a destination with no video track never
	 * counts.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		for(TranscoderStreamDestination destination : getDestinations())
		{
			if (destination.isEnable() && destination.isVideoPassThru())
				count++;
		}
		return count;
	}

	/**
	 * Audio counterpart of the video counts, following the same rules.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		for(TranscoderStreamDestination destination : getDestinations())
		{
			if (destination.isEnable() && !destination.isAudioDisable() && !destination.isAudioPassThru())
				count++;
		}
		return count;
	}

	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		for(TranscoderStreamDestination destination : getDestinations())
		{
			if (destination.isEnable() && destination.isAudioPassThru())
				count++;
		}
		return count;
	}

	public TranscoderStreamPipelineVideo getPipelineVideo()
	{
		return pipelineVideo;
	}

	public TranscoderStreamScaler getScaler()
	{
		return scaler;
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

	/**
	 * True once setEncoderStreamInfo was given a non-null value.
	 */
	public boolean isEncoder()
	{
		synchronized(lock)
		{
			return encoderStreamInfo != null;
		}
	}

	public TranscoderEncoderStreamInfo getEncoderStreamInfo()
	{
		synchronized(lock)
		{
			return encoderStreamInfo;
		}
	}

	public void setEncoderStreamInfo(TranscoderEncoderStreamInfo encoderStreamInfo)
	{
		synchronized(lock)
		{
			this.encoderStreamInfo = encoderStreamInfo;
		}
	}

	public TranscoderCaptureSessionInfo getCaptureSessionInfo()
	{
		synchronized(lock)
		{
			return captureSessionInfo;
		}
	}

	public void setCaptureSessionInfo(TranscoderCaptureSessionInfo captureSessionInfo)
	{
		synchronized(lock)
		{
			this.captureSessionInfo = captureSessionInfo;
		}
	}

	@Override
	public String toString()
	{
		// getDestinations copies under the lock, so formatting runs without holding it.
		return "{TranscoderStream: destinations=" + getDestinations() + ", nameGroups=" + nameGroups.getNameGroupNames() + "}";
	}
}
