/*
 * Encodes decoded audio frames for one named transcoder destination through a native encoder
 * session, or forwards incoming packets unchanged when the destination is pass-through.
 * setupEncoder adds the native encoder and initializeEncoder configures and starts it. Callers
 * queue work with addEncoderFrame or addPassThroughPacket, and run drains that queue under the
 * session audio lock. Each encoded packet is wrapped in an FLV-style audio tag and handed either
 * to the session packet sorter or, when there is no sorter, straight to the destination publisher.
 * Before the first frame, a codec-config tag for AAC, Vorbis or Opus is built and sent, and the
 * codec info is pushed to the session and the transcoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name, used as the key into the session for the destination, the sorter sender
	 * and the audio encode entry, and as the sorter stream name.
	 */
	private String name = null;
	private TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder slot assigned by audioEncoderAdd in setupEncoder; it stays -1 if setup failed
	 * or the destination is pass-through or disabled.
	 */
	private long encoderIndex = -1;
	/**
	 * FIFO of pending work; it is read and written only while holding lock, which init replaces
	 * with the session audio lock.
	 */
	private List<TranscoderEncodeFrameHolder> framesWaiting = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Snapshots taken in init; run consults isDisable, while the setup methods re-read the
	 * destination flags directly.
	 */
	private boolean isPassThrough = false;
	private boolean isDisable = false;
	private int codec = -1;
	/**
	 * Codec private data built from the encoder's header packets in initializeEncoder, for Vorbis
	 * and Opus only; it stays null for other codecs.
	 */
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	/**
	 * Output sample rate and the divisor of every timestamp calculation below; sendAACCodecConfig
	 * overwrites it with the rate decoded from the first AAC frame.
	 */
	private int encoderSampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Cleared after the first non-config pass-through packet, so the codec check in
	 * sendPassThroughPacket runs once.
	 */
	private boolean checkPassThruCodec = true;
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * AAC object type chosen from the "he" encoding parameter: 5 or 29, or -1 when unset;
	 * sendAACCodecConfig treats 5 and above as SBR.
	 */
	private int aacObjectType = -1;

	/**
	 * Atomics so the getters at the end can be read without taking lock.
	 */
	private AtomicLong encodedFrameCount = new AtomicLong(0);
	private AtomicLong lastFrameTimecode = new AtomicLong(-1);

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio transcoderStreamDestinationAudio)
	{
		// The context string is built from the transcoder context and the destination name before
		// the base init runs.
		this.contextStr = liveStreamTranscoder.getContextStr() + ":" + transcoderStreamDestinationAudio.getDestination().getName();
		super.init(liveStreamTranscoder);
		this.name = transcoderStreamDestinationAudio.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();

		this.sessionDestination = transcodingSession.getSessionDestination(name);
		this.sortSender = transcodingSession.getSortAdderWorker(name);
		// Replaces the worker's own lock with the session audio lock; queue access, run and the
		// private-data publish in initializeEncoder all synchronize on it.
		lock = sessionAudio.getLock();
		this.isPassThrough = transcoderStreamDestinationAudio.isPassThrough();
		this.isDisable = transcoderStreamDestinationAudio.isDisable();
		this.transcoderStreamDestinationAudio = transcoderStreamDestinationAudio;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = transcoderStreamDestinationAudio.getCodec();
		this.sessionAudioEncode = sessionAudio.getEncode(name);
	}
	
	/**
	 * Configures and starts the native encoder added by setupEncoder, so setupEncoder must run
	 * first. It applies sample rate, channels, quality, bitrate, an optional resampler and custom
	 * parameters, in that order, then initializes the encoder and reads its header packets. Any
	 * failing step logs a warning and returns early, which leaves audioPrivateData unset and the
	 * session encode entry unchanged. Pass-through and disabled destinations skip all of it except
	 * storing the given rate and channels.
	 */
	public void initializeEncoder(int encChannels, int sampleRate)
	{
		long nativeResult = 0;
		try
		{
			this.encoderSampleRate = sampleRate;
			this.encoderChannels = encChannels;

			if(!transcoderStreamDestinationAudio.isPassThrough() && !transcoderStreamDestinationAudio.isDisable())
			{
				TranscoderStreamAudioResampler audioResampler = transcoderStreamDestinationAudio.getResampler();
				// An enabled resampler overrides the decoder's rate and channels, so the encoder
				// is configured for the resampled output, e.g. 48000 Hz stereo in becomes 44100 Hz
				// mono out if the resampler says so.
				if(audioResampler != null && audioResampler.isEnable())
				{
					this.encoderSampleRate = sampleRate = audioResampler.getSampleRate();
					this.encoderChannels = encChannels = audioResampler.getChannels();
				}

				long stepResult = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderIndex, sampleRate);
				doNativeLogging();

				if(stepResult != 0)
				{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.initializeEncoder[" + this.getContextStr() + "]: Error audioEncoderSetSampleRate: " + stepResult);
					return;
				}

				stepResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderIndex, encChannels);
				doNativeLogging();

				if(stepResult != 0)
				{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.initializeEncoder[" + this.getContextStr() + "]: Error audioEncoderSetChannels: " + stepResult);
					return;
				}
				
				stepResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderIndex, 1.0d);
				doNativeLogging();

				if(stepResult != 0)
				{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.initializeEncoder[" + this.getContextStr() + "]: Error audioEncoderSetQuality: " + stepResult);
					return;
				}

				stepResult = nativeSession.audioEncoderSetBitrate(nativeObj, encoderIndex, transcoderStreamDestinationAudio.getBitrate());
				doNativeLogging();

				if(stepResult != 0)
				{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.initializeEncoder[" + this.getContextStr() + "]: Error audioEncoderSetBitrate: " + stepResult);
					return;
				}
				
				if(audioResampler != null && audioResampler.isEnable())
				{
					TranscoderNativeAudioResamplerParameters audioResamplerParams = new TranscoderNativeAudioResamplerParameters(audioResampler.getSampleRate(), audioResampler.getChannels(), audioResampler.getChannelMaskSource(), audioResampler.getChannelMaskDestination());
					// The result of adding the resampler is logged natively but not checked, so
					// setup continues whatever it returns.
					nativeResult = nativeSession.audioEncoderAddAudioResampler(nativeObj, encoderIndex, audioResamplerParams);
					doNativeLogging();					
				}

				{
					Map<String, String> encodingParameters = transcoderStreamDestinationAudio.getEncodingParameters();
					if(encodingParameters != null && encodingParameters.size() > 0)
					{
	
						List<TranscoderNativeParameterValue> paramValues = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, transcoderStreamDestinationAudio.getCodec(), transcoderStreamDestinationAudio.getImplementation());
						if(paramValues != null && paramValues.size() > 0)
						{
							// The object type is derived only when the parameter map resolved to
							// at least one native value; otherwise aacObjectType stays -1.
							if(codec == 10) // AAC
							{
								// figure out the object type
								
								long he = -1;
								// The prefixed key wins over the bare "he" key. A non-numeric
								// value parses to -1 and is ignored, and any number other than 1
								// or 2 leaves aacObjectType unchanged.
								String parameterValue = encodingParameters.get("mainconcept." + "he");
								if(parameterValue == null)
									parameterValue = encodingParameters.get("he");
								
								if(parameterValue != null)
								{
									try
									{
										he = Long.parseLong(parameterValue);
									}
									catch(Exception e)
									{
										he = -1;
									}
									
									if(he >= 0)
									{
										switch((int)he)
										{
											case 1:
											{
												aacObjectType = 5; // AO_SBR
												break;
											}
											case 2:
											{
												aacObjectType = 29; // AO_PS
												break;
											}
										}
									}
								}
							}
							
							TranscoderNativeParameterValue[] npvs = paramValues.toArray(new TranscoderNativeParameterValue[paramValues.size()]);
							
							nativeResult = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderIndex, npvs);
							doNativeLogging();
	
							// A parameter failure is only logged; unlike the other steps it does
							// not abort initialization.
							if(nativeResult != 0)
							{
				        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.setupEncoder[" + this.getContextStr() + "]: Error audioEncoderSetParameterValues[" + FLVUtils.audioCodecToString(transcoderStreamDestinationAudio.getCodec()) + "]: " + nativeResult);
							}
						}
					}
				}

				stepResult = nativeSession.audioEncoderApplyParameters(nativeObj, encoderIndex);
				doNativeLogging();

				if(stepResult != 0)
				{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.initializeEncoder[" + this.getContextStr() + "]: Error audioEncoderApplyParameters: " + stepResult);
					return;
				}

				// Optional diagnostic: reads back the encoder's current values for every known
				// parameter of this codec and implementation, and logs one description line and
				// one group.variable value line per parameter.
				if(transcoderStreamDestinationAudio.isLogEncodingParameters())
				{
					List<TranscoderNativeParameterValue> paramValues = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(transcoderStreamDestinationAudio.getCodec(), transcoderStreamDestinationAudio.getImplementation(), true);
					if(paramValues != null && paramValues.size() > 0)
					{
						TranscoderNativeParameterValue npvs[] = paramValues.toArray(new TranscoderNativeParameterValue[paramValues.size()]);
				        nativeResult = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderIndex, npvs);
						doNativeLogging();
						if(nativeResult != 0)
						{
			        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.setupEncoder[" + this.getContextStr() + "]: Error audioEncoderGetParameterValues[" + FLVUtils.audioCodecToString(transcoderStreamDestinationAudio.getCodec()) + "]: " + nativeResult);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info("TranscoderWorkerAudioEncoder.setupEncoder[" + this.getContextStr() + "]: Audio encoding parameters");
							for(int i=0;i<npvs.length;i++)
							{
								TranscoderNativeParameterHolder paramValue = (TranscoderNativeParameterHolder)npvs[i];
								logger.info("# " + paramValue.dataTypeToString() + ": " + paramValue.getDescription());
								logger.info(paramValue.getGroupName() + "." + paramValue.getVariableName() + ": " + paramValue.valueToString());
							}
						}
					}
				}

				stepResult = nativeSession.audioEncoderInitialize(nativeObj, this.encoderIndex);
				doNativeLogging();

				if(stepResult != 0)
				{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.initializeEncoder[" + this.getContextStr() + "]: Error audioEncoderInitialize: " + stepResult);
					return;
				}
				
				List<TranscoderPacket> audioPackets = new ArrayList<TranscoderPacket>();

				nativeSession.audioEncoderGetHeaders(nativeObj, encoderIndex, audioPackets);
				doNativeLogging();

				// Total length of all header packets; when it is zero, no private data is built
				// and the session encode entry is not updated.
				int privLen = 0;
				int headerCount = 0; 
				for(TranscoderPacket audioPacket : audioPackets)
				{
					privLen += audioPacket.len;
					headerCount++;
				}
				if(privLen > 0)
				{
					switch(codec)
					{
						case 9: // Vorbis
							// Vorbis needs at least two header packets, since the lengths of
							// packets 0 and 1 are read; fewer would throw and end up in the outer
							// catch. Three bytes are reserved ahead of the concatenated headers
							// for the lacing header written below.
							audioPrivateData = new byte[privLen+3];
							
							int writeOffset = 3;
							for(TranscoderPacket audioPacket : audioPackets)
							{
								System.arraycopy(audioPacket.buffer, 0, audioPrivateData, writeOffset, (int)audioPacket.len);
								writeOffset += audioPacket.len;
							}
							// lacing header: packet count minus one, then the lengths of the first two packets
							audioPrivateData[0] = (byte)2;
							audioPrivateData[1] = (byte)(audioPackets.get(0).len & 0xff);
							audioPrivateData[2] = (byte)(audioPackets.get(1).len & 0xff);
							break;
						case 12: // Opus
							// Opus private data is the plain concatenation of the header packets,
							// with no lacing prefix.
							audioPrivateData = new byte[privLen];

							int offset = 0;
							for(TranscoderPacket audioPacket : audioPackets)
							{
								System.arraycopy(audioPacket.buffer, 0, audioPrivateData, offset, (int)audioPacket.len);
								offset += audioPacket.len;
							}							
							break;
					}
					// The session entry is fetched again under the shared lock rather than using
					// sessionAudioEncode; for AAC this stores null private data but still records
					// the encoder's channels and rate.
					synchronized (this.lock)
					{
						TranscoderSessionAudioEncode audioEncode = sessionAudio.getEncode(name);
						if(audioEncode != null)
						{
							audioEncode.setAudioPrivateData(audioPrivateData);
							audioEncode.setEncoderAudioInfo(encoderChannels, encoderSampleRate);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.initializeEncoder[" + this.getContextStr() + "]: " + nativeResult);							
		}			
	}
	
	/**
	 * Adds a native encoder for the destination's codec and records its index, registering the log
	 * context key "4:" plus that index so native log lines map to this destination. The session
	 * entry is marked set up and the transcoder is notified even when the add failed, threw, or
	 * was skipped for pass-through or disabled destinations.
	 */
	public void setupEncoder()
	{
		long nativeResult = 0;

		try
		{
			if(!transcoderStreamDestinationAudio.isPassThrough() && !transcoderStreamDestinationAudio.isDisable())
			{
				TranscoderLongByReference newEncoderIndex = new TranscoderLongByReference();
				nativeResult = nativeSession.audioEncoderAdd(nativeObj, transcoderStreamDestinationAudio.getCodec(), 0, newEncoderIndex);

				if(nativeResult != 0)
				{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.init[" + this.getContextStr() + "]: Error audioEncoderAdd: " + nativeResult);
				}
				else
				{
					encoderIndex = newEncoderIndex.value;
					transcodingSession.addLogContextMap("4:" + encoderIndex, name);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.setupEncoder[" + this.getContextStr() + "]: " + nativeResult);							
		}

		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}

	/**
	 * Builds a JSON-like summary of the destination and its codec info and logs it as an
	 * encoder-audio-start event. For AAC, a positive extended object type replaces the base one;
	 * AAC and MP3 object types are printed as profile names and other codecs as plain numbers. It
	 * is logged only when getAndSetLogStop returns false.
	 */
	private void logEncoderStart()
	{
		MediaCodecInfoAudio codecInfoAudio = sessionAudioEncode.getCodecInfo();

		StringBuffer sb = new StringBuffer();

		TranscoderStreamAudioResampler audioResampler = transcoderStreamDestinationAudio.getResampler();
		boolean hasAudioResampler = audioResampler != null && audioResampler.isEnable();

		sb.append("{");
		{
			sb.append("\"name\":\"" + name + "\", ");
			sb.append("\"bitrate\":" + transcoderStreamDestinationAudio.getBitrate() + ", ");
			sb.append("\"resample\":" + hasAudioResampler);

			if (codecInfoAudio != null)
			{
				sb.append(", ");

				// codec 10 is AAC, codec 2 is MP3
				int objectType = codecInfoAudio.getAudioObjectType();
				if (codecInfoAudio.getCodecId() == 10 && codecInfoAudio.getAudioExtendedObjectType() > 0)
					objectType = codecInfoAudio.getAudioExtendedObjectType();

				sb.append("\"codec\":\"" + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + "\", ");
				sb.append("\"objectType\":\"" + ((codecInfoAudio.getCodecId() != 10 && codecInfoAudio.getCodecId() != 2) ? objectType + "" : AACUtils.profileObjectTypeToString(objectType)) + "\", ");
				sb.append("\"sampleRate\":" + codecInfoAudio.getAudioSampleFrequency() + ", ");
				sb.append("\"channels\":" + codecInfoAudio.getAudioChannels());
			}
		}
		sb.append("}");
		
		if(!transcoderStreamDestinationAudio.getAndSetLogStop())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class);
			logger.info(sb.toString(), null, "transcoder", "encoder-audio-start", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Queues an incoming packet to be forwarded unchanged, then asks the base class to schedule
	 * run if needed, all under the shared lock.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			framesWaiting.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame for encoding; only its decoder frame index is passed to the native
	 * encoder in run.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame transcoderDecodedFrame)
	{			
		synchronized (lock)
		{
			framesWaiting.add(new TranscoderEncodeFrameHolder(transcoderDecodedFrame));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker reports no work even with frames still queued.
			if (!active)
				return false;
			return framesWaiting.size() > 0;
		}		
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Forwards a source packet unchanged, using its absolute timecode directly since it is already
	 * in stream time. It returns true even when there is no publisher and the packet is dropped,
	 * and returns false only if an exception was thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket audioPacket)
	{
		long timecode;

		boolean isSent = false;
		try
		{
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if(packetSorterSession != null)
			{
				timecode = audioPacket.getAbsTimecode();
				// The sorter holder copies the packet bytes as one fragment and is queued under
				// this destination's name, so the sorter can interleave it with other streams by
				// timecode.
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortSender, 8, timecode, null); // 8: audio packet
				packetHolder.addFragment(audioPacket.getData(), 0, audioPacket.getSize());
				packetSorterSession.addAudioPacket(name, packetHolder);				
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(audioPacket.getData(),0,audioPacket.getSize(),audioPacket.getAbsTimecode());
					}
				}
			}
			
			isSent = true;
			
			if(checkPassThruCodec)
			{
				// Codec-config packets are skipped; the first ordinary packet decides the check,
				// and an MP3 stream below layer 3 gets a one-time warning.
				if(!FLVUtils.isAudioCodecConfig(audioPacket))
				{
					int audioCodec = FLVUtils.getAudioCodec(audioPacket);
					if (audioCodec == 2) // MP3
					{
						int audioLayer = FLVUtils.getAudioMP3Layer(audioPacket);		
						if (audioLayer < 3)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioEncoder.sendPassThroughPacket[" + this.getContextStr() + "]: Audio codec is MPEG1 Layer "  +audioLayer+ " which may not be compatible with Flash, Silverlight or iOS players");
					}
					
					checkPassThruCodec = false;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerAudioEncoder.sendPassThroughPacket[" + this.getContextStr() + "] ", e);
		}
		return isSent;			
	}
	
	/**
	 * Sends an encoded AAC frame with the default tag header built from the packet itself.
	 */
	public boolean sendAACFrame(TranscoderPacket encoderPacket)
	{
		return sendAACFrame(encoderPacket, null);
	}

	/**
	 * Two modes: with frameBuffer null, the packet holds an ADTS frame whose 7-byte header is
	 * dropped and replaced by a 2-byte FLV audio tag header; otherwise frameBuffer is a ready-made
	 * tag sent whole from offset 0. Packets of 7 bytes or less are rejected in both modes, since
	 * they carry no payload after the ADTS header. The result is false on rejection or if anything
	 * before the send throws; errors inside the send itself are logged and still return true.
	 */
	public boolean sendAACFrame(TranscoderPacket encoderPacket, byte [] frameBuffer)
	{
		boolean isSent = false;
		try
		{
			if(encoderPacket.buffer == null || encoderPacket.len <= 0 || encoderPacket.len <= 7)
				return isSent;
			
			long timecode, timestamp;

			byte [] headBuffer = null;
			int srcOffset = 0;
			int frameLen = 0;
			if(frameBuffer == null)
			{
				frameBuffer = encoderPacket.buffer;
				srcOffset = 7;
				frameLen = (int)(encoderPacket.len-srcOffset);	// skip the 7-byte ADTS header
		        headBuffer = new byte[2];
		        // FLV audio tag header: sound format 10 in the high nibble, then rate index 3,
		        // 16-bit sample size and stereo bits, the fixed values used for AAC. The next
		        // byte, set to 1, marks a raw frame rather than a sequence header.
		        headBuffer[0]=(byte)((10<<4)|(3<<2)|(1<<1)|(1<<0));
		        headBuffer[1]=1; //1 frame 0 seq header
			}
			else
			{
				frameLen = frameBuffer.length;
			}
	          
			timecode = encoderPacket.timecode;
			// Yields timecode * 1000 / sampleRate, so a timecode in samples becomes milliseconds;
			// e.g. 88200 at 44100 Hz gives (882000000 + 5) / 441000 = 2000. A zero sample rate
			// throws and the method returns false.
			timestamp = ((timecode * 10000L) + 5L) / (encoderSampleRate * 10l);
	
			try
			{
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if(packetSorterSession != null)
				{
			        TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortSender, 8, timestamp, null);
			        
			        if(headBuffer != null)
			        	packetHolder.addFragment(headBuffer, 0, headBuffer.length);
			        packetHolder.addFragment(frameBuffer, srcOffset, frameLen);
			        
					packetSorterSession.addAudioPacket(name, packetHolder);
				}
				else
				{		        
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
				           	// The publisher is told the total tag size first, header plus payload,
				           	// then receives the pieces incrementally in the same order.
				           	publisher.startAudioData(frameLen+(headBuffer==null?0:headBuffer.length),timestamp);
				           	if(headBuffer != null)
				           		publisher.addAudioDataInc(headBuffer, 0, headBuffer.length);
				           	publisher.addAudioDataInc(frameBuffer, srcOffset, frameLen);
						}
					}			       
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerVideoEncoder.sendH264CodecConfig[" + this.getContextStr() + "][send] ", e);
			}
			isSent = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerAudioEncoder.sendAACFrame[" + this.getContextStr() + "] ", e);
		} 		
		return isSent;			
	}
	
	/**
	 * Codec-neutral version of sendAACFrame used for Vorbis and Opus: there is no ADTS header to
	 * strip, and the default tag header carries only the codec id in its high nibble, with the
	 * rate, size and type bits left at zero. The timestamp, routing and return rules match
	 * sendAACFrame, except that any non-empty packet is accepted.
	 */
	public boolean sendGenericFrame(TranscoderPacket encoderPacket, byte[] frameBuffer, int codec)
	{
		boolean isSent = false;
		try
		{
			if(encoderPacket.buffer == null || encoderPacket.len <= 0)
				return isSent;
			
			long timecode, timestamp;

			byte [] headBuffer = null;
			// The native buffer may be longer than the packet: len, not the buffer, bounds the frame.
			int frameLen = frameBuffer == null ? (int)encoderPacket.len : frameBuffer.length;
			if(frameBuffer == null)
			{
				frameBuffer = encoderPacket.buffer;
		        headBuffer = new byte[2];
		        // For example, codec 12 gives a first byte of 0xC0.
		        headBuffer[0]=(byte)((codec<<4));
		        headBuffer[1]=1; //1 frame 0 seq header
			}
	          
			timecode = encoderPacket.timecode;
			timestamp = ((timecode * 10000L) + 5L) / (encoderSampleRate * 10l);
	
			try
			{
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if(packetSorterSession != null)
				{
			        TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortSender, 8, timestamp, null);
			        
			        if(headBuffer != null)
			        	packetHolder.addFragment(headBuffer, 0, headBuffer.length);
			        packetHolder.addFragment(frameBuffer, 0, frameLen);
			        
					packetSorterSession.addAudioPacket(name, packetHolder);
				}
				else
				{		        
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
				           	publisher.startAudioData(frameLen+(headBuffer==null?0:headBuffer.length),timestamp);
				           	if(headBuffer != null)
				           		publisher.addAudioDataInc(headBuffer, 0, headBuffer.length);
				           	publisher.addAudioDataInc(frameBuffer, 0, frameLen);
						}
					}			       
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerVideoEncoder.sendGenericFrame[" + this.getContextStr() + "][send] ", e);
			}
			isSent = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerAudioEncoder.sendGenericFrame[" + this.getContextStr() + "] ", e);
		} 		
		return isSent;			
	}

	public boolean sendVorbisFrame(TranscoderPacket encoderPacket)
	{
		return sendVorbisFrame(encoderPacket, null);
	}

	public boolean sendVorbisFrame(TranscoderPacket encoderPacket, byte [] frameBuffer)
	{
		return sendGenericFrame(encoderPacket, frameBuffer, 9);
	}

	public boolean sendOpusFrame(TranscoderPacket encoderPacket)
	{
		return sendOpusFrame(encoderPacket, null);
	}

	public boolean sendOpusFrame(TranscoderPacket encoderPacket, byte [] frameBuffer)
	{
		return sendGenericFrame(encoderPacket, frameBuffer, 12);
	}

	/**
	 * Builds codec info from the encoder's channels, sample rate and private data, stores it on
	 * the session entry and destination, notifies the transcoder and logs the encoder start. It
	 * then sends a sequence-header tag built as a WebM track description. It returns false only on
	 * an exception; the boolean from the inner send is not consulted.
	 */
	public boolean sendGenericCodecConfig(TranscoderPacket encoderPacket, int codecId)
	{
		boolean isSent = false;
		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(codecId);
			codecInfo.setAudioChannels(encoderChannels);
			codecInfo.setAudioSampleFrequency(encoderSampleRate);
			
			if(audioPrivateData != null)
				codecInfo.setCodecConfig(audioPrivateData);
	
			long timecode = encoderPacket.timecode;
			long timestamp = ((timecode * 10000L) + 5L) / (encoderSampleRate * 10l);
			
			sessionAudioEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timestamp, codecInfo);
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
			logEncoderStart();
	
			byte[] ctrack = WebMUtils.audioCodecConfigToWebMTrack(codecId, codecInfo, 0, 2);
	        // The first two bytes of the track array are overwritten with the tag header; a second
	        // byte of 0 marks a sequence header, so the same send path is used as for frames.
	        ctrack[0]=(byte)((codecId<<4)|(3<<2)|(1<<1)|(1<<0));
	        ctrack[1]=0; // sequence header
				
			sendGenericFrame(encoderPacket, ctrack, codecId);
			isSent = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerAudioEncoder.sendGenericCodecConfig[" + this.getContextStr() + "] ", e);
		} 		
		return isSent;			
	}

	public boolean sendOpusCodecConfig(TranscoderPacket encoderPacket)
	{
		return sendGenericCodecConfig(encoderPacket, 12);
	}

	public boolean sendVorbisCodecConfig(TranscoderPacket encoderPacket)
	{
		return sendGenericCodecConfig(encoderPacket, 9);
	}

    /**
     * Parses the first encoded packet as an ADTS frame to learn the real sample rate and profile,
     * then builds the AudioSpecificConfig. It is 2 bytes normally, or 5 when the frame is AAC LC
     * and the "he" parameter requested SBR or PS. Returning false, when there is no buffer or the
     * frame does not decode, leaves the config pending so run retries on the next packet.
     */
    public boolean sendAACCodecConfig(TranscoderPacket encoderPacket)
    {
		boolean isSent = false;
		try
		{
			if(encoderPacket.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(encoderPacket.buffer, 0);
	
				if(aacFrame != null)
				{
					// Every later timestamp uses this decoded rate instead of the configured one.
					encoderSampleRate = aacFrame.getSampleRate();
					
					byte[] buff = null;
					int profileObjectType = aacFrame.getProfileObjectType();
					
					boolean isSBR = profileObjectType == 2 && aacObjectType >= 5; // 2: AAC LC
					
					if(isSBR)
					{
						buff = new byte[5];
						AACUtils.encodeAACCodecConfig(aacFrame, buff, 0);
						// explicit SBR signalling extension
						buff[2] = (byte)0x56;
						buff[3] = (byte)0xe5;
						buff[4] = (byte)0x98;							
					}
					else
					{
						buff = new byte[2];
						AACUtils.encodeAACCodecConfig(aacFrame, buff, 0);						
					}
					aacFrame.setProfileObjectType(profileObjectType);
					
					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioChannels(encoderChannels);
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfo.setAudioObjectType(profileObjectType);
					codecInfo.setCodecConfig(buff);
		
					long timecode = encoderPacket.timecode;
					long timestamp = ((timecode * 10000L) + 5L) / (encoderSampleRate * 10l);
					
					sessionAudioEncode.setCodecInfo(codecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timestamp, codecInfo);
					
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
					logEncoderStart();
		
					// The config is prefixed with the AAC tag header and sequence-header byte 0,
					// then passed as frameBuffer so sendAACFrame sends it whole without stripping
					// 7 bytes.
					byte[] confTag = new byte[buff.length+2];
					confTag[0]=(byte)((10<<4)|(3<<2)|(1<<1)|(1<<0));
					confTag[1]=0; // sequence header
		
					System.arraycopy(buff, 0, confTag, 2, buff.length);
					sendAACFrame(encoderPacket, confTag);
					isSent = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderWorkerAudioEncoder.sendAACCodecConfig[" + this.getContextStr() + "] ", e);
		} 		
		return isSent;			
	}
	
	/**
	 * Sets the audio codec id on the publisher's stream under the destination lock; nothing
	 * happens when there is no publisher yet.
	 */
	public void setPublishCodec(int audioCodecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(audioCodecId);
		}
	}

	/**
	 * Drains the queue one holder at a time, taking the lock only to dequeue, so encoding and
	 * sending run without the shared lock. It stops when inactive, when the queue is empty, or
	 * after maxCycleCount + 1 holders. Before returning it clears isRunning and calls runIfNeeded
	 * while still holding the lock. A holder may carry a decoded frame, a pass-through packet or
	 * both, and the frame is handled first.
	 */
	@Override
	public void run()
	{		
		int workerLoops = 0;

		TranscoderEncodeFrameHolder frameHolder = null;
		
		// Read once per run; the decoder frame index is reduced modulo this count, e.g. frame 17
		// with 8 total frames selects slot 1. A count of zero makes the modulo throw inside the
		// inner try.
		long decoderTotalFrames = this.sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				synchronized (lock)
				{
					if (!active || workerLoops > maxCycleCount || framesWaiting.size() <= 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					frameHolder = framesWaiting.remove(0);
					workerLoops++;
				}
				
				if(frameHolder.encoderNextFrame != null)
				{
					boolean doPublish = true;
					if(isDisable)
						doPublish = false;

					if(doPublish)
					{
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> audioPackets = new ArrayList<TranscoderPacket>();
							// One input buffer can yield zero or more encoded packets; each is
							// handled in order below.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderIndex, frameHolder.encoderNextFrame.decoderNextFrame%decoderTotalFrames, audioPackets);
							doNativeLogging();

							for(TranscoderPacket audioPacket : audioPackets)
							{
								// detect for config
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
	
								// While the destination still wants codec config, each packet
								// first triggers a config attempt. On success the flag clears and
								// the same packet is then sent as a frame; on failure the flag
								// stays set and the packet is not sent. Codecs other than 9, 10
								// and 12 clear the flag without sending anything.
								if(sendCodecConfig)
								{
									setPublishCodec(codec);

									switch(codec)
									{
										case 9: // Vorbis
											if(sendVorbisCodecConfig(audioPacket))
												sendCodecConfig = false;
											break;
										case 10: // AAC
											if(sendAACCodecConfig(audioPacket))
												sendCodecConfig = false;
											break;
										case 12: // Opus
											if(sendOpusCodecConfig(audioPacket))
												sendCodecConfig = false;
											break;
										default:
											sendCodecConfig = false;
											break;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(sendCodecConfig);
								}
	
								if(!sendCodecConfig)
								{
									lastFrameTimecode.set(audioPacket.timecode);

									switch(codec)
									{
										case 9:
											sendVorbisFrame(audioPacket);
											break;
										case 10:
											sendAACFrame(audioPacket);
											break;
										case 12:
											sendOpusFrame(audioPacket);
											break;
									}
	
									// Counts every packet past the config stage, even for codecs
									// with no send case, and reports codec usage on packets 1,
									// 101, 201 and so on.
									long counter = encodedFrameCount.incrementAndGet();
									if (counter > 0 && ((counter-1) % 100) == 0)
										transcoderUsageTracker.setEncodeAudio(codec);
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerAudioEncoder.run[audioEncoderAddSampleBuffer][" + this.getContextStr() + "] ", e);
						} 
					}
					
					// Runs whether the frame was encoded, skipped because the destination is
					// disabled, or threw, so each dequeued decoder frame is always marked done.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);					
				}
								
				if(frameHolder.packet != null)				
					sendPassThroughPacket(frameHolder.packet);
				
				// Called once per dequeued holder, after its frame and packet are handled.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerAudioEncoder.run[" + this.getContextStr() + "] ", e);
			} 
		}
	}	

	public boolean isPassThrough()
	{
		return isPassThrough;
	}

	/**
	 * Number of encoded packets that passed the codec-config stage.
	 */
	public long getEncodedFrameCount()
	{
		return encodedFrameCount.get();
	}

	/**
	 * Timecode of the last packet sent as a frame, in encoder units before the millisecond
	 * conversion; -1 until one is sent.
	 */
	public long getLastFrameTimecode()
	{
		return lastFrameTimecode.get();
	}
}
