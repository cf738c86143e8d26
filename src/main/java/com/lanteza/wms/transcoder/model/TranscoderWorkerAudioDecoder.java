/*
 * Runs as a worker that takes queued packets from the shared session audio state, decodes them
 * through a native session object and passes each decoded frame slot to the audio encoder workers
 * that are not pass-through. Producers call the public handlePacket under the session lock, and
 * run() pops packets under that lock, then decodes each one outside it through the private
 * handlePacket. A codec configuration packet, or the first media packet while setup is pending,
 * yields a MediaCodecInfoAudio that is stored in the session and announced to the transcoder. The
 * native decoder, encoders and frame buffers are then created lazily, in that order. In encoder
 * mode frames are captured from a device instead of decoded from packets, and listeners can read
 * or rewrite each frame slot in notifyFrame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Source settings used here: resampler, channel and sample-rate scaling, decoder parameters
	 * and the parameter-logging flag.
	 */
	private TranscoderStreamSourceAudio  transcoderStreamSourceAudio = null;
	private TranscoderWorkerAudioEncoder   audioEncoderWorker = null;
	/**
	 * Shared per-session audio state: packet queue, frame slot counters, codec info, frame
	 * listeners and the lock this worker uses.
	 */
	private TranscoderSessionAudio       sessionAudio = null;
	/**
	 * Stays true until the native decoder has been created and, for a configuration packet, has
	 * accepted its codec config. A failed config decode leaves it true so a later packet retries
	 * the setup.
	 */
	private boolean             setupDecoder = true;
	/**
	 * Cleared once setupEncoder has been called on every encoder worker; media packets are not
	 * decoded until both setup flags are false.
	 */
	private boolean             setupEncoders = true;
	/**
	 * Set false only when a layer 3 MP3 stream has an unsupported sample rate; nothing here sets
	 * it back, so media packets then never reach the decoder.
	 */
	private boolean             isDecoderValid = true;
	/**
	 * Filled from the first parsed MP3 header. Until then setupDecoder sees layer 3 and rate -1,
	 * and -1 fails isMP3SampleRateValid.
	 */
	private int                 mp3Layer = 3;
	private int                 mp3SampleRate = -1;
	/**
	 * Counts packets rejected by validatePacket and sets how often the warning for them is logged.
	 */
	private long                invalidPacketCount = 0L;

	/**
	 * Copied from the transcoder in init. When true, frames come from a capture device and queued
	 * packets are ignored.
	 */
	private boolean encoder = false;
	/**
	 * Milliseconds to sleep between capture polls while the native side has no complete frame yet.
	 */
	private int encoderSleepTime = 5;

	/**
	 * Atomic so that other threads can read the counters through getDecodedFrameCount and
	 * getLastFrameTimecode while this worker updates them. The timecode stays -1 until a frame
	 * arrives.
	 */
	private AtomicLong				decodeIterations = new AtomicLong(0);
	private AtomicLong				lastFrameTimecode = new AtomicLong(-1);
	/**
	 * True only while notifyFrame is dispatching to listeners; updateAudioFrame does nothing
	 * outside that window.
	 */
	private boolean                 inNotifyFrame = false;
	
	public TranscoderWorkerAudioDecoder()
	{
		super();
	}
	
	/**
	 * Must run before any packet is handled. transcodingSession is read only after
	 * super.init(transcoder), and the lock is taken from the session audio object, so this worker
	 * and TranscoderSessionAudio share one monitor.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceAudio transcoderStreamSourceAudio)
	{
		this.contextStr = transcoder.getContextStr();
		super.init(transcoder);
		
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.transcoderStreamSourceAudio = transcoderStreamSourceAudio;
		
		this.encoder = liveStreamTranscoder.isEncoder();
	}

	/**
	 * Creates a native ring of getDecoderTotalFrames frame buffers, then sizes each one for the
	 * codec, channels and rate. Either failure is logged and ends the method without throwing.
	 */
	private void setupDecoderBuffers(int codecId, int channels, int sampleRate)
	{
        try
        {
            long result = 0;
			result = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
            doNativeLogging();
        	if (result != 0)
        	{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.setupDecoderBuffers["+getContextStr()+"]: Error audioDecoderBuffersCreate: "+result);
    			return;
        	}
			// Per-codec sizes below the floor of 4096 set by Math.max are raised to it. For
			// example codec 10 picks 1024, which becomes 4096, while codec 2 keeps 5760. Encoder
			// mode passes -1, which matches no case and keeps 4096.
			long frameBufferSize = 4096;
			
			switch (codecId)
			{
				case 1:
					frameBufferSize = 2048;
					break;
				case 2:
					frameBufferSize = 5760;
					break;
				case 7:
				case 8:
					frameBufferSize = 2048;
			        break;
			    case 9:
					frameBufferSize = 2048;
					break;
			    case 10:
					frameBufferSize = 1024;
					break;
			    case 11:
					frameBufferSize = 2048;
					break;
			    case 12:
					frameBufferSize = 5760;
					break;
			}

			frameBufferSize = Math.max(frameBufferSize, 4096);

			result = nativeSession.audioDecoderBuffersAllocate(nativeObj, frameBufferSize, channels, sampleRate);
            doNativeLogging();
        	if (result != 0)
        	{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.setupDecoderBuffers["+getContextStr()+"]: Error audioDecoderBuffersAllocate: "+result);
    			return;
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error("TranscoderWorkerAudioDecoder.setupDecoderBuffers["+getContextStr()+"] ",e);
        }
	}
	
	/**
	 * Only these three rates pass; the initial -1 and any other rate fail.
	 */
	boolean isMP3SampleRateValid(int sampleRate)
	{
	    if (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000)
    		return true;
		
		return false;
	}
	
	/**
	 * Native calls run in a fixed order: create, optional resampler, optional capture device, set
	 * parameters, apply, optional parameter dump, initialize. Only a failed create or initialize
	 * returns early; the other failures are logged and setup continues. Only a successful
	 * initialize logs the start event and calls setLogStop(true).
	 */
	private void setupDecoder(int codecId)
	{
        try
        {
            long result = 0;

            // The transcoder picks the implementation per codec; codec 2 overrides it with the
            // parsed MP3 layer.
            int codecImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
            
			// MP3: the decoder implementation is chosen by the MP3 layer
			if (codecId == 2)
			{
				codecImplementation = mp3Layer;
				if (mp3Layer == 3)
				{
					if (!isMP3SampleRateValid(mp3SampleRate))
					{
	        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.setupDecoder["+getContextStr()+"]: MP3 sample rate is not supported by decoder ["+mp3SampleRate+"]. Supported sample rates [32000, 44100, 48000]. Audio will not be processed.");
						isDecoderValid = false;
						return;
					}
				}
			}
        	
            // The first flag is 1 in capture-device mode and 0 for packet decoding.
            result = nativeSession.audioDecoderCreate(nativeObj, encoder?1:0, codecId, codecImplementation);
            doNativeLogging();
        	if (result != 0)
        	{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.setupDecoder["+getContextStr()+"]: Error audioDecoderCreate: "+result);
    			return;
        	}
        	        	
        	boolean useResample = false;
        	TranscoderStreamAudioResampler resampler = transcoderStreamSourceAudio.getResampler();
        	// The resampler is added before audioDecoderInitialize so that it is in place when the
        	// decoder starts.
        	if (resampler != null && resampler.isEnable())
        	{
				TranscoderNativeAudioResamplerParameters params = new TranscoderNativeAudioResamplerParameters(
					resampler.getSampleRate(),
					resampler.getChannels(),
					resampler.getChannelMaskSource(),
					resampler.getChannelMaskDestination());

				nativeSession.audioDecoderAddAudioResampler(
					nativeObj, 
					params
				);
	            doNativeLogging();
				useResample = true;
        	}
        	
			if (encoder == true)
			{
			    TranscoderEncoderStreamInfo encoderStreamInfo = liveStreamTranscoder.getTranscodingStream().getEncoderStreamInfo();
				result = nativeSession.audioDecoderSetCaptureDevice(nativeObj, encoderStreamInfo.getCaptureDeviceId());
	            doNativeLogging();
	        	if (result != 0)
	        	{
	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.setupDecoder["+getContextStr()+"]: Error audioDecoderSetCaptureDevice: "+result);
	        	}
			}
			
			// Decoder parameters are applied only when the source has a non-empty parameter map
			// and it resolves to at least one native value.
			Map<String, String> encodingParameters = transcoderStreamSourceAudio.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> params = TranscoderNativeParameterInfo.resolveAudioDecodeParameters(encodingParameters, 0);
				if (params != null && params.size() > 0)
				{
					TranscoderNativeParameterValue[] parameters = params.toArray(new TranscoderNativeParameterValue[params.size()]);
					
		            result = nativeSession.audioDecoderSetParameterValues(nativeObj, parameters);
		            doNativeLogging();
		        	if (result != 0)
		        	{
		    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.setupDecoder["+getContextStr()+"]: Error audioDecoderSetParameterValues: "+result);
		        	}
				}
			}

			result = nativeSession.audioDecoderApplyParameters(nativeObj);
            doNativeLogging();
        	if (result != 0)
        	{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.audioDecoderApplyParameters["+getContextStr()+"]: Error audioDecoderApplyParameters: "+result);
        	}

			// The dump is taken after audioDecoderApplyParameters, so it logs values the native
			// side holds after the apply step.
			if (transcoderStreamSourceAudio.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterValue> parameterKeyList = TranscoderNativeParameterInfo.getAudioDecodeParameterListByImplementation(0, true);
				if (parameterKeyList != null && parameterKeyList.size() > 0)
				{
					TranscoderNativeParameterValue[] params = parameterKeyList.toArray(new TranscoderNativeParameterValue[parameterKeyList.size()]);
	
		            result = nativeSession.audioDecoderGetParameterValues(nativeObj, params);
		            doNativeLogging();
		        	if (result != 0)
		        	{
		    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.setupDecoder["+getContextStr()+"]: Error audioDecoderGetParameterValues: "+result);
		        	}
		        	else
		        	{
		        		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		        		logger.info("TranscoderWorkerAudioDecoder.setupDecoder["+getContextStr()+"]: Audio decoding parameters");
		        		for(int p=0; p<params.length; p++)
		        		{
		        			final TranscoderNativeParameterHolder ph = (TranscoderNativeParameterHolder)params[p];
		        			logger.info("# "+ph.dataTypeToString()+": "+ph.getDescription());
		        			logger.info(ph.getGroupName()+"."+ph.getVariableName()+": "+ph.valueToString());
		        		}
		        	}
				}
			}

        	result = nativeSession.audioDecoderInitialize(nativeObj);
            doNativeLogging();
        	if (result != 0)
        	{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.init["+getContextStr()+"]: Error audioDecoderInitialize: "+result);
    			return;
        	}
        	else
        	{
        		
        		// When no codec info has been stored yet, sb stays empty and the start event is
        		// logged with an empty message.
        		MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
        		StringBuffer sb = new StringBuffer();
        		
        		if (codecInfo != null)
        		{
	        		int objectType = codecInfo.getAudioObjectType();
	        		// For codec 10 a positive extended object type replaces the base type in the
	        		// log. For example base 2 and extended 5 gives the profile string for 5.
	        		if (codecInfo.getCodecId() == 10)
	        		{
	        			if (codecInfo.getAudioExtendedObjectType() > 0)
	        				objectType = codecInfo.getAudioExtendedObjectType();
	        		}
	        		sb.append("{");
	        		sb.append("\"codec\":\""+FLVUtils.audioCodecToString(codecInfo.getCodecId())+"\", ");
	        		if (codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2)
		        		sb.append("\"objectType\":\""+AACUtils.profileObjectTypeToString(objectType)+"\", ");
	        		else
	        			sb.append("\"objectType\":\""+objectType+"\", ");
	        		sb.append("\"sampleRate\":"+codecInfo.getAudioSampleFrequency()+", ");
	        		sb.append("\"channels\":"+codecInfo.getAudioChannels()+", ");
	        		sb.append("\"resample\":"+useResample);
	        		sb.append("}");
        		}
        		
    			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(sb.toString(), null, "transcoder", "decoder-audio-start", 200, liveStreamTranscoder.getStreamName());
    			this.transcoderStreamSourceAudio.setLogStop(true);
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error("TranscoderWorkerAudioDecoder.setupDecoder["+getContextStr()+"] ",e);
        }
	}
	
	/**
	 * Returns false once the worker is inactive; otherwise the session decides whether decoding
	 * work is queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return sessionAudio.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Enqueueing and runIfNeeded happen under the same lock that run() uses to pop, so the two
	 * sides see a consistent queue.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(inPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Passes an encoder's completion of a frame slot to the session, then wakes this worker, since
	 * a freed slot may let decoding continue.
	 */
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's current decoder frame and wakes the worker under the session lock.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass picks the next frame slot and a packet under the lock, then decodes outside it.
	 * The loop ends when the worker is inactive, when more than maxCycleCount packets have been
	 * processed, when no slot is free (decoderNextFrame < 0), or, outside encoder mode, when the
	 * queue is empty. Every exit clears isRunning and calls runIfNeeded while still holding the
	 * lock. Exceptions are logged and the loop goes on.
	 */
	@Override
	public void run()
	{
		long frameCount = 0;
		while(true)
		{
			try
			{
				AMFPacket inPacket = null;
				long decoderNextFrame = -1;
				boolean process = true;
				synchronized(lock)
				{
					// frameCount is checked before it grows, so with maxCycleCount 10 this run
					// processes 11 packets before it exits.
					if (!active || frameCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					decoderNextFrame = sessionAudio.getDecoderNextFrame();
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					// A packet is popped in encoder mode as well, but it is not used; inPacket
					// stays null.
					TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
					if (!encoder)
					{
						if (packetHolder == null)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						inPacket = packetHolder.packet;
						if (inPacket != null)
						{
							if (!FLVUtils.isAudioCodecConfig(inPacket))
							{
								// decoder filter 255: media packets are not decoded
								if (sessionAudio.getDecoderFilter() == 255)
									process = false;
							}
						}
					}
					// Filtered packets have already been popped, so they are dropped without being
					// decoded and do not count toward maxCycleCount.
					if (process)
						frameCount++;
				}
				
				// Decoding runs outside the lock so that producers and encoders can update the
				// session meanwhile.
				if (process)
					handlePacket(inPacket, decoderNextFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error("TranscoderWorkerAudioDecoder.run["+getContextStr()+"] ",e);
			}
		}
		
	}

	/**
	 * Only codec 11 payloads are checked, through SpeexUtils; every other codec is accepted as is.
	 */
	private boolean validatePacket(int audioCodec, byte[] data, int offset, int size, long timeCode)
	{
		boolean isValid = true;

		switch (audioCodec)
		{
			case 11:
				isValid = SpeexUtils.validatePacket(data, offset, size);
				break;
		}

		return isValid;
	}

	/**
	 * When the resampler is enabled, the stored codec info reports its output rate and channels
	 * instead of the source values, so listeners of notifySessionAudioDecodeCodecInfo see the
	 * post-resample format.
	 */
	private void updateCodecInfoForResampling(MediaCodecInfoAudio codecInfo)
	{
		TranscoderStreamAudioResampler resampler = transcoderStreamSourceAudio.getResampler();
		if (resampler != null && resampler.isEnable())
		{
			codecInfo.setAudioSampleFrequency(resampler.getSampleRate());
			codecInfo.setAudioChannels(resampler.getChannels());
		}
	}
	
	/**
	 * Handles one frame slot on one of two paths. In encoder mode it sets up on first use,
	 * captures a frame and queues it for the encoders. Otherwise it forwards the packet to
	 * pass-through encoders, builds codec info from config or first packets, sets up the decoder
	 * and encoders, and decodes media packets into the slot. Errors are logged, not thrown.
	 */
	private void handlePacket(AMFPacket inPacket, long decoderNextFrame)
	{
		try
		{
	        long result = 0;
	        // Used as the ring modulus. For example with 8 slots, decoderNextFrame 13 maps to slot
	        // 5.
	        long frameBuffersCount = sessionAudio.getDecoderTotalFrames();
	        List<TranscoderWorkerAudioEncoder> encoders = this.transcodingSession.getAudioEncoderWorkers();
			boolean notAllPassThrough = true;
			if (encoder)
			{
				int audioCodecId = -1;
		        // The decoder is created only once encoders exist, and with codec id -1 because no
		        // packet supplies one in this mode.
		        if (sessionAudio.getEncoderCount() > 0 && setupDecoder)
		        {
	        		setupDecoder(audioCodecId);
	        		setupDecoder = false;
		        }
	        	
	        	// Encoders are set up first, then initialized with the capture session's rate and
	        	// channels (48000 Hz and 2 when none are reported). Decoder buffers and session
	        	// audio info are created from the same values.
	        	if (setupEncoders)
	        	{
	        		for (TranscoderWorkerAudioEncoder audioEncoderWorker : encoders)
	        			audioEncoderWorker.setupEncoder();
	        		
	        		int sampleRate = 48000;
	        		int channels = 2;

					TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
	            	transcoderStream.getEncoderStreamInfo();
	            	TranscoderCaptureSessionInfo csi = transcoderStream.getCaptureSessionInfo();
	            	if (csi != null)
	            	{
	            		if (csi.getAudioSampleRate() > 0)
	            			sampleRate = (int)csi.getAudioSampleRate();
	            		if (csi.getAudioChannels() > 0)
	            			channels = (int)csi.getAudioChannels();
	            	}

					for (TranscoderWorkerAudioEncoder audioEncoderWorker : encoders)
	        			audioEncoderWorker.initializeEncoder(channels, sampleRate);
	        		
	    	        setupDecoderBuffers(audioCodecId, channels, sampleRate);
	    	        sessionAudio.setDecoderAudioInfo(channels, sampleRate);

	        		setupEncoders = false;
	        	}

	    		// Polls the native capture until it reports a complete frame, returns an error or
	    		// the worker stops, sleeping encoderSleepTime between empty polls.
	    		while(isActive())
	    		{
	    			TranscoderLongByReference flags = new TranscoderLongByReference();
	    			TranscoderLongByReference timecode = new TranscoderLongByReference();
			        result = nativeSession.audioDecoderCaptureFrame(nativeObj, decoderNextFrame%frameBuffersCount, flags, timecode);
			        
			        doNativeLogging();
	    			if (result != 0)
	    			{
	        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.handlePacket["+getContextStr()+"]: Error audioDecoderDecodeFrame: "+result);
	        			break;
	    			}
	    			else if ((flags.value & 1) == 1)
	    			{
	    				// bit 0 set: the captured frame is complete, and listeners are notified once
	    				notifyFrame(decoderNextFrame);
		        		decodeIterations.incrementAndGet();
		        		lastFrameTimecode.set(timecode.value);
	    				break;
	    			}
	    			else
	    			{
	    				if (!isActive())
	    					break;
	    				
	    				Thread.currentThread().sleep(encoderSleepTime);
	    			}
	    		}

	    		// Each non-pass-through encoder gets a frame record for this slot, and the session
	    		// is given their count. For example 3 encoders with one pass-through records 2.
	    		synchronized(lock)
	    		{
					sessionAudio.incDecoderSentFrames();
						
	    			int encoderCount = 0;
					for (TranscoderWorkerAudioEncoder audioEncoderWorker : encoders)
					{
						if (audioEncoderWorker.isPassThrough())
							continue;
						
						encoderCount++;
						TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
						frame.decoderNextFrame = decoderNextFrame;
		    			audioEncoderWorker.addEncoderFrame(frame);
					}
					if (encoderCount > 0)
						sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
	    		}
	    		
	    		return;
			}
	
			// Only packets of type 8 go further; a null packet or any other type returns with no
			// work done.
			if (inPacket != null)
			{
				if (inPacket.getType() == 8)
				{
					// Pass-through encoders get the raw packet before any decoding, and the
					// encoderCount counted here decides whether decoding matters at all.
					if (sessionAudio.getPassThroughCount() > 0)
					{
						int encoderCount = 0;
						Iterator<TranscoderWorkerAudioEncoder> encodersIt = encoders.iterator();
						while(encodersIt.hasNext())
						{
							TranscoderWorkerAudioEncoder audioEncoderWorker = encodersIt.next();
							if (audioEncoderWorker.isPassThrough())
							{
								audioEncoderWorker.addPassThroughPacket(inPacket);
								continue;
							}
							encoderCount++;
						}
						
						// When every encoder is pass-through, the frame is counted as sent and
						// marked done at once, and decoding still runs. The notAllPassThrough flag then stops
						// decoder and encoder setup for this packet.
						if (encoderCount == 0)
						{
				        	synchronized(lock)
				        	{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
								notAllPassThrough = false;
				        	}
						}
					}
					// The first byte carries the codec id read by FLVUtils.getAudioCodec. Codecs
					// 10, 9 and 12 have one more header byte, so their payload starts at offset 2
					// instead of 1.
					boolean isAudioConfig = FLVUtils.isAudioCodecConfig(inPacket);
					byte[] data = inPacket.getData();
					int size = inPacket.getSize();
					
					if (size > 2)
					{
						long timeCode = inPacket.getAbsTimecode();
						int audioCodecId = FLVUtils.getAudioCodec(data[0]);
	
						int nDataOffset = 1;
						if (audioCodecId == 10 || audioCodecId == 9 || audioCodecId == 12)
							nDataOffset = 2;

						boolean codecInfoChanged = false;
	
						// Every configuration packet sets codecInfoChanged, even when its codec is
						// not 10, 9 or 12 or when parsing returns null and no info is stored.
						if (isAudioConfig)
						{
							result = 0;
							if (audioCodecId == 10)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, nDataOffset);
								if (aacFrame != null)
								{
				    				// Copies the bytes after the header. For example a 7-byte
				    				// packet with offset 2 yields a 5-byte codec config.
				    				byte[] codecConfig = new byte[inPacket.getSize() - nDataOffset];
				    				System.arraycopy(data, nDataOffset, codecConfig, 0, codecConfig.length);
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									int channels = aacFrame.getChannels();
									int sampleRate = aacFrame.getSampleRate();
				    				// Positive scaling settings replace the parsed channel count
				    				// and rate.
				    				if (transcoderStreamSourceAudio.getScaleChannels() > 0)
				    					channels = (int) transcoderStreamSourceAudio.getScaleChannels();
				    				if (transcoderStreamSourceAudio.getScaleSampleRate() > 0)
				    					sampleRate = (int) transcoderStreamSourceAudio.getScaleSampleRate();
									
									audioCodecInfo.setCodecId(10);
									audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType()); // Objecttype for decoding
									audioCodecInfo.setAudioExtendedObjectType(aacFrame.getExtendedObjectType());
									audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(sampleRate);
									audioCodecInfo.setCodecConfig(codecConfig);

									updateCodecInfoForResampling(audioCodecInfo);
	
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								}
							}
							else if (audioCodecId == 9)
							{
								MediaCodecInfoAudio webmCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioCodecId, data, nDataOffset, data.length - nDataOffset);
								if (webmCodecInfo != null) {
									byte[] codecConfig = webmCodecInfo.getCodecConfig();
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(9);
									audioCodecInfo.setAudioObjectType(webmCodecInfo.getAudioObjectType()); // Objecttype for decoding
									audioCodecInfo.setAudioSamplesPerFrame(webmCodecInfo.getAudioSamplesPerFrame());
									audioCodecInfo.setAudioChannels(webmCodecInfo.getAudioChannels());
									audioCodecInfo.setAudioSampleFrequency(webmCodecInfo.getAudioSampleFrequency());
									audioCodecInfo.setCodecConfig(codecConfig);

									updateCodecInfoForResampling(audioCodecInfo);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								}
							}
							else if (audioCodecId == 12)
							{
								MediaCodecInfoAudio webmCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioCodecId, data, nDataOffset, data.length - nDataOffset);
								if (webmCodecInfo != null) {
									byte[] codecConfig = webmCodecInfo.getCodecConfig();
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									int channels = webmCodecInfo.getAudioChannels();
									// Channel counts are capped at 2: a 6-channel track is
									// reported as 2, and mono stays 1.
									if (channels >= 2)
										channels = 2;
									audioCodecInfo.setCodecId(12);
									audioCodecInfo.setAudioObjectType(webmCodecInfo.getAudioObjectType()); // Objecttype for decoding
									audioCodecInfo.setAudioSamplesPerFrame(webmCodecInfo.getAudioSamplesPerFrame());
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(webmCodecInfo.getAudioSampleFrequency());
									audioCodecInfo.setCodecConfig(codecConfig);

									updateCodecInfoForResampling(audioCodecInfo);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								}
							}
							codecInfoChanged = true;
						}
						else if (setupDecoder || setupEncoders)
						{
							switch (audioCodecId)
							{
								case 1:
								{
									// The AC3 frame is parsed from index 1, right after the one
									// header byte, and needs at least 9 bytes in total.
									if (inPacket.getSize() < 9)
										break;

									byte[] ac3Data = inPacket.getData();
									int index = 1;
									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(ac3Data, index, inPacket.getSize()-index);
									if (ac3Frame == null)
										break;
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();

									audioCodecInfo.setCodecId(1);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
									audioCodecInfo.setAudioChannels(ac3Frame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
									audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

									updateCodecInfoForResampling(audioCodecInfo);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

									codecInfoChanged = true;
									break;
								}
								case 2:
								{
			        				// Needs the header byte plus the 4 MP3 header bytes copied
			        				// below.
			        				if (inPacket.getSize() < 5)
										break;

									MP3HeaderData mp3headerData = new MP3HeaderData();
									
									byte[] mp3Header = new byte[4];
									System.arraycopy(inPacket.getData(), nDataOffset, mp3Header, 0, mp3Header.length);

									// syncHeader returns 0 when the four bytes do not form a
									// header. The break leaves codecInfoChanged false, so setup
									// waits for a later packet.
									int mp3header = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3headerData);
									if (mp3header == 0)
										break;
									
									MP3BufferedDecoder.decodeHeader(mp3header, 0, mp3headerData); 
	
									// Mode 3 is mono; modes 0 to 2 are stereo.
									int channels = 2;
									switch (mp3headerData.h_mode)
									{
										case 0:	// stereo
											channels = 2;
											break;
										case 1:	// joint_stereo:
											channels = 2;
											break;
										case 2:	// dual_channel:
											channels = 2;
											break;
										case 3:	// single_channel:
											channels = 1;
											break;
									}
									
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									int sampleRate = MP3BufferedDecoder.frequency(mp3headerData);
									
				    				if (transcoderStreamSourceAudio.getScaleChannels() > 0)
				    					channels = (int) transcoderStreamSourceAudio.getScaleChannels();
				    				if (transcoderStreamSourceAudio.getScaleSampleRate() > 0)
				    					sampleRate = (int) transcoderStreamSourceAudio.getScaleSampleRate();
									
									audioCodecInfo.setCodecId(2);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3headerData.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3headerData));
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(sampleRate);
	
									// The header's own rate is stored before scaling, so
									// setupDecoder's rate check uses the stream rate. For example
									// a 22050 Hz stream scaled to 44100 still fails that check.
									mp3Layer = mp3headerData.h_layer;
									mp3SampleRate = MP3BufferedDecoder.frequency(mp3headerData); 
									
									updateCodecInfoForResampling(audioCodecInfo);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

									codecInfoChanged = true;
									
									break;
								}
								case 7:
								case 8:
								{
									// sample rate comes from the RTP audio track if there is one
									int sampleRate = 8000;
									int audioChannels = 1;
									String streamName = liveStreamTranscoder.getStreamName();
									if (streamName != null)
									{
										IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack audioTrack = rtpStream.getAudioTrack();
												if (audioTrack != null)
												{
													sampleRate = audioTrack.getTimescale();
												}
											}
										}
									}
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(audioCodecId);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(1024);
									audioCodecInfo.setAudioChannels(audioChannels);
									audioCodecInfo.setAudioSampleFrequency(sampleRate);

									updateCodecInfoForResampling(audioCodecInfo);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

									codecInfoChanged = true;
									break;
								}
								case 11:
								{
									// Fixed format: 16000 Hz mono with 320 samples per frame,
									// taken from no packet data.
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(11);
									audioCodecInfo.setAudioObjectType(1); // Objecttype for decoding
									audioCodecInfo.setAudioSamplesPerFrame(320);
									audioCodecInfo.setAudioChannels(1);
									audioCodecInfo.setAudioSampleFrequency(16000);

									updateCodecInfoForResampling(audioCodecInfo);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

									codecInfoChanged = true;
									break;
								}
								default:
									break;
							}
						}
						
						// When every encoder is pass-through, the rest of setup and decoding is
						// skipped for this packet.
						if (notAllPassThrough)
						{
							if (codecInfoChanged)
							{
				        		// With no encoders, setupDecoder stays true and the decoder is
				        		// created on a later packet that changes the codec info.
				        		if (sessionAudio.getEncoderCount() > 0)
				        		{
					        		if (setupDecoder)
					        		{
				        				setupDecoder(audioCodecId);
							        	// A configuration packet is fed to the new decoder at
							        	// once. Codecs 9 and 12 pass the config extracted by
							        	// WebMUtils rather than the raw payload, and a null
							        	// extraction leaves result at 0.
							        	if (isAudioConfig)
							        	{
							        		if (audioCodecId != 9 && audioCodecId != 12)
							        		{
							        			result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, nDataOffset, size - nDataOffset);
							        		}
							        		else
							        		{
							        			byte[] codecConfig = null;
							        			MediaCodecInfoAudio webmCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioCodecId, data, nDataOffset, data.length - nDataOffset);
							        			if (webmCodecInfo != null) {
							        				codecConfig = webmCodecInfo.getCodecConfig();
							        				if (codecConfig != null) {
							        					result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, codecConfig, 0, codecConfig.length);
							        				}
							        			}
							        		}
								            doNativeLogging();
								        	if (result != 0)
								        	{
								    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.handlePacket["+getContextStr()+"]: Error audioDecoderDecodeCodecConfig: "+result);
								    			// The early return keeps setupDecoder true, so the
								    			// next configuration packet creates the decoder
								    			// again.
								    			return;
								        	}
							        	}
					        			setupDecoder = false;
					        		}
					        		else if (audioCodecId == 10)
					        		{
					        			nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, nDataOffset, size - nDataOffset);
					        		}
				        		}

				        		// Encoders are set up once, after the decoder setup attempt,
				        		// whether or not the session has encoders yet.
				        		if (setupEncoders)
			        			{
				        			for (TranscoderWorkerAudioEncoder audioEncoderWorker : encoders)
				        				audioEncoderWorker.setupEncoder();
				        			
				        			setupEncoders = false;
			        			}
							}
							
							// Media packets are decoded only after both setups are done, with a
							// valid decoder and at least one encoder.
							if (!isAudioConfig && !setupDecoder && !setupEncoders && isDecoderValid && sessionAudio.getEncoderCount() > 0)
							{
					        	// Until the native side reports a first frame, this packet primes
					        	// the decoder. The rate and channels it reports then drive encoder
					        	// initialization and buffer allocation. If the first frame is
					        	// still not decoded, the method returns and the slot is neither
					        	// filled nor counted.
					        	long firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
					        	doNativeLogging();
					        	if (firstFrameDecoded == 0)
					        	{
					        		result = 0;
					        		if (audioCodecId == 7 || audioCodecId == 8)
					        		{
					        			// first-frame data: 1-byte header, then sample rate and channel count
					        			byte[] firstFrameData = new byte[9];
					        			int sampleRate = 8000;
					        			int audioChannels = 1;
						    			String streamName = liveStreamTranscoder.getStreamName();
						    			if (streamName != null)
						    			{
	    		        		    		IMediaStream stream =  liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
	    		        		    		if (stream != null)
	    		        		    		{
	    		        		    			RTPStream rtpStream = stream.getRTPStream();
	    		        		    			if (rtpStream != null)
	    		        		    			{
	    		        		    				RTPTrack audioTrack = rtpStream.getAudioTrack();
	    		        		    				if (audioTrack != null)
	    		        		    				{
	    		        		    					sampleRate = audioTrack.getTimescale();
	    		        		    				}
	    		        		    			}
	    		        		    		}
						    			}
										int index = 0;
					        			firstFrameData[index++] = 1;
					        			
					        			BufferUtils.intToByteArray(sampleRate, firstFrameData, index, 4);
					        			index += 4;
					        			BufferUtils.intToByteArray(audioChannels, firstFrameData, index, 4);
					        			
							        	result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, firstFrameData, 0, firstFrameData.length);
					        		}
					        		else
					        		{
							        	result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, nDataOffset, size - nDataOffset);
					        		}
					        	
						        	doNativeLogging();
						        	if (result != 0)
						        	{
						    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.handlePacket["+getContextStr()+"]: Error audioDecoderDecodeFirstFrame: "+result);
						    			return;
						        	}

						        	firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
						        	if (firstFrameDecoded == 0)
						        		return;

					        		TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
		
						            nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
						            doNativeLogging();
						            int sampleRate = (int)sampleRateRef.value;
		
					        		TranscoderLongByReference channelsRef = new TranscoderLongByReference();

					        		nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
						            doNativeLogging();
					        		int channels = (int)channelsRef.value;
					        		
					        		// The resampler's output format replaces the decoded format,
					        		// so encoders and buffers are sized for what the decoder will
					        		// actually deliver.
					        		TranscoderStreamAudioResampler resampler = transcoderStreamSourceAudio.getResampler();
					            	if (resampler != null && resampler.isEnable())
					            	{
					            		sampleRate = resampler.getSampleRate();
					            		channels = resampler.getChannels();
					            	}

					            	for (TranscoderWorkerAudioEncoder audioEncoderWorker : encoders)
					            	{
					            		audioEncoderWorker.initializeEncoder(channels, sampleRate);
					            	}

					    	        // Frame buffers are allocated only here, once channels and
					    	        // rate are known from the first frame.
					    	        setupDecoderBuffers(audioCodecId, channels, sampleRate);
					    	        sessionAudio.setDecoderAudioInfo(channels, sampleRate);
					        	}
						        
						        // When the first frame was decoded on this packet, the same packet
						        // is also decoded as a regular frame below.
						        if (firstFrameDecoded != 0)
						        {
						        	result = 0;
						        	// A rejected packet skips the native decode but leaves result
						        	// at 0, so the slot is still counted as sent and queued to the
						        	// encoders below.
						        	if (validatePacket(audioCodecId, data, nDataOffset, size - nDataOffset, timeCode))
						        	{
								        result = nativeSession.audioDecoderDecodeFrame(nativeObj, data, nDataOffset, size - nDataOffset, timeCode, decoderNextFrame%frameBuffersCount);
								        if (result == 0)
								        	notifyFrame(decoderNextFrame);
							        }
							        else
							        {
							        	// Logs the 1st, 251st, 501st and so on invalid packet,
							        	// since the count is checked before it grows.
							        	if (invalidPacketCount % 250 == 0)
							        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.handlePacket["+getContextStr()+":"+FLVUtils.audioCodecToString(audioCodecId)+"]: Invalid packet data: count: "+(invalidPacketCount+1));
							        	invalidPacketCount++;
							        }
							        
							        // Counts decode attempts, rejected packets included. The usage
							        // tracker is updated on attempts 1, 101, 201 and so on.
							        long curCount = decodeIterations.incrementAndGet();
					        		lastFrameTimecode.set(timeCode);

							        if (curCount > 0 && (curCount-1)%100 == 0)
							        	transcoderUsageTracker.setDecodeAudio(audioCodecId);
	
						            doNativeLogging();
						            if (result != 0)
						            {
						            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.handlePacket["+getContextStr()+"]: Error audioDecoderDecodeFrame: "+result);
						            }
						            else
						            {
					            		// The sent count and the per-slot encoder count are
					            		// updated under the lock shared with encoders and
					            		// producers.
					            		synchronized(lock)
					            		{
							        		sessionAudio.incDecoderSentFrames();
				
					            			int encoderCount = 0;
								        	for (TranscoderWorkerAudioEncoder audioEncoderWorker : encoders)
								        	{
								        		if (audioEncoderWorker.isPassThrough())
													continue;
								        		
								        		encoderCount++;
								        		
							        			TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
							        			frame.decoderNextFrame = decoderNextFrame;
							        			audioEncoderWorker.addEncoderFrame(frame);
								        	}
								        	if (encoderCount > 0)
								        		sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
					            		}
						            }
						        }
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerAudioDecoder.handlePacketAudio["+getContextStr()+"] ",e);
		}
	}
	
	/**
	 * Number of capture or decode iterations so far; safe to read from another thread because the
	 * counter is atomic.
	 */
	public long getDecodedFrameCount()
	{
		return decodeIterations.get();
	}

	/**
	 * Timecode of the last captured or decoded frame, or -1 before the first one.
	 */
	public long getLastFrameTimecode()
	{
		return lastFrameTimecode.get();
	}
	
	/**
	 * Writes a listener's changed frame back into its ring slot, found from decoderNextFrame
	 * modulo the slot count. Returns false when called outside notifyFrame or when the native
	 * write fails.
	 */
	public boolean updateAudioFrame(TranscoderNativeAudioFrame audioFrame)
	{
		long result = -1;
		
        if (inNotifyFrame)
        	result = nativeSession.audioDecoderUpdateAudioFrame(nativeObj, audioFrame.decoderNextFrame%sessionAudio.getDecoderTotalFrames(), audioFrame);
        
        return result == 0;
	}
	
	/**
	 * Does nothing without listeners. Otherwise it reads the slot into a new frame object and
	 * calls each listener only if that read succeeds; a listener that throws is logged and the
	 * others still run. inNotifyFrame brackets the dispatch and is reset even after a logged outer
	 * exception, since the catch does not rethrow.
	 */
	public void notifyFrame(long decoderNextFrame)
	{
		List<ITranscoderAudioFrameNotify> listeners = sessionAudio.getFrameListeners();
		if (listeners != null && listeners.size() > 0)
		{
			inNotifyFrame = true;
			try
			{
				TranscoderNativeAudioFrame audioFrame = new TranscoderNativeAudioFrame();
				long result = nativeSession.audioDecoderGetAudioFrame(nativeObj, decoderNextFrame%sessionAudio.getDecoderTotalFrames(), audioFrame);

				// Stamped even when the read fails, so that updateAudioFrame can map the frame
				// back to its slot.
				audioFrame.decoderNextFrame = decoderNextFrame;

				if (result == 0)
				{
					for(ITranscoderAudioFrameNotify listener : listeners)
					{
						try
						{
							listener.onAudioFrame(sessionAudio, audioFrame);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerAudioDecoder.notifyFrame["+getContextStr()+"][listener] ",e);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerAudioDecoder.notifyFrame["+getContextStr()+"] ",e);
			}
			inNotifyFrame = false;
		}
		
	}
}
