package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * Audio encode state of one destination, shared with listeners. Its fields are guarded by lock,
 * which the session replaces with the encoder worker's lock.
 */
public class TranscoderSessionAudioEncode
{
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;

	public TranscoderSessionAudioEncode(String name)
	{
	}

	/**
	 * Swap the lock before this object is shared. A thread already holding the old lock is not
	 * excluded by the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setSetup(boolean setup)
	{
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
	}
}
