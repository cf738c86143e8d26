package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class TranscoderSession {

	// Filter video frames, based on how far behind the transcode.
	public static final int BEHINDFILTER_VIDEO_UNKNOWN = -1;
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 0xFF;
	
	// Filter audio frames, based on how far behind the transcode.
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 0xFF;
	
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	private Object lock = new Object();
	private int waitForShutdownTimeout = 3000;				// configurable
	private int waitForDelayedShutdownTimeout = 120000;		// configurable
	private ITranscoderSessionNative nativeSession = TranscoderSessionNativeFactory.createTranscoderSessionNative(0);				// native transcoding pipeline
	private LiveStreamTranscoder liveStreamTranscoder = null;	// live stream transcoder
	private long nativeObj = 0;									// native session
	private TranscoderStream transcodingStream = null; 			// object with source, destination and pipeline stream

	// supports only 1 source; all source drive the supported destinations
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;	
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	private Map<String,TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String,TranscoderWorkerVideoEncoder>();
	private Map<String,TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String,TranscoderWorkerAudioEncoder>();
	private Map<String,TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String,TranscoderWorkerDataEncoder>();
	private Map<String,TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String,TranscoderWorkerSortAdder>();
	private Map<String,TranscoderSessionDestination> sessionDestinations = new HashMap<String,TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionData sessionData = null;
	private boolean initDestinations = true;
	private TranscoderPacketSorterSession packetSorter = null;
	private long lastBehindFilterTimecode = -1;							// last timecode when the behind filter was checked
	private long behindFilterTimeout = 1000;							// check the behind filter once a second
	/**
	 * Holds the last 10 offset samples. The average is taken only after the buffer has filled
	 * once.
	 */
	private long behindFilterValues[] = new long[10];					// last 10 behind offset values
	private long behindFilterTotal = 0;
	private long behindFilterCount = 0;
	private long behindOffset = 0;
	private int decoderVideoPendingFrameMax = 150; 						// configurable
	private int encoderVideoZeroLengthFrameMax = 150; 					// configurable
	private boolean disableTranscoderBehindFilter = false;				// configurable
	private int behindVideoSkip1Frame = 2500;							// configurable
	private int behindVideoSkip2Frame = 3500;							// configurable
	private int behindVideoSkip4Frame = 5000;							// configurable
	private int behindVideoKeyOnly = 6500;								// configurable
	private int behindVideoOff = 8000;									// configurable
	private int behindAudioOff = 12000;									// configurable
	private int overlayCheckFrequency = 750;							// configurable

	public class TranscocderSesssionBehindData {
		
		public TranscocderSesssionBehindData() {}
		
		public long offset = 0;
		public int videoFilter = BEHINDFILTER_VIDEO_ALL;
		public int audioFilter = BEHINDFILTER_AUDIO_ALL;
	}
	
	/**
	 * Returns a snapshot of the averaged offset and the two filter states, read together under the
	 * lock.
	 */
	public TranscocderSesssionBehindData getBehindData() {
		
		TranscocderSesssionBehindData ret = new TranscocderSesssionBehindData();
		
		synchronized(lock) {
			ret.offset = behindOffset;
			ret.videoFilter = behindVideoState;
			ret.audioFilter = behindAudioState;
		}
		
		return ret;
		
	}
	
	private long overlayLastCheck = -1;									// last check to see if the overlay changed
	private int debugBehindTimeout = 20000;
	private long debugBehindTimecode = -1;
	private int debugBehindState = 0;
	private boolean debugBehind = false;
	private boolean behindFilterLog = false;
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();	
	private int behindVideoState = BEHINDFILTER_VIDEO_ALL;
	private int behindAudioState = BEHINDFILTER_AUDIO_ALL;
	private boolean inspectOnMetadataBitrate = true;
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	private boolean audioFormatWarning = true;
	private boolean videoFormatWarning = true;
	private Map<String,String> logContextMap = new HashMap<String,String>();
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500;							// mark the session as active if the last packet received is within the time frame
	private boolean overlayDebugLog = false;							// turn on extra overlay debugging
	private int maxPacketsWaiting = 7200; 								// configurable
	private boolean multiThreadScaler = true;							// configurable
	private int resetDecoderOnTransitionToVideoBehindState = -1;		// configurable
	private long resetDecoderOnTransitionToVideoBehindStateLastTime = -1;
	private int resetDecoderOnTransitionToVideoBehindStateTimeout = 30000; // configurable
	/**
	 * Set by the behind filter and cleared by getAndClearResetDecoder.
	 */
	private AtomicBoolean resetDecoder = new AtomicBoolean(false);
	
	/**
	 * Keeps track of transcoder instances, which are run as threads, associated with this stream. 
	 */
	public TranscoderSession() {
		sessionVideo = new TranscoderSessionVideo(this);
		sessionAudio = new TranscoderSessionAudio(this);
		sessionData = new TranscoderSessionData(this);
	}
	
	/**
	 * Initialize the workers and native resources for decoder and encoder
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream) {
		
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		
		if(transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder, transcodingStream);
		
		WMSProperties props = liveStreamTranscoder.getProperties();
		
		// start reading properties
		disableTranscoderBehindFilter = props.getPropertyBoolean("disableTranscoderBehindFilter", disableTranscoderBehindFilter);
		behindVideoSkip1Frame = props.getPropertyInt("behindVideoSkip1Frame", behindVideoSkip1Frame);
		behindVideoSkip2Frame = props.getPropertyInt("behindVideoSkip2Frame", behindVideoSkip2Frame);
		behindVideoSkip4Frame = props.getPropertyInt("behindVideoSkip4Frame", behindVideoSkip4Frame);
		behindVideoKeyOnly = props.getPropertyInt("behindVideoKeyOnly", behindVideoKeyOnly);
		behindVideoOff = props.getPropertyInt("behindVideoOff", behindVideoOff);
		behindAudioOff = props.getPropertyInt("behindAudioOff", behindAudioOff);
		maxPacketsWaiting = props.getPropertyInt("maxPacketsWaiting", maxPacketsWaiting);
		resetDecoderOnTransitionToVideoBehindState = props.getPropertyInt("resetDecoderOnTransitionToVideoBehindState", resetDecoderOnTransitionToVideoBehindState);
		resetDecoderOnTransitionToVideoBehindStateTimeout = props.getPropertyInt("resetDecoderOnTransitionToVideoBehindStateTimeout", resetDecoderOnTransitionToVideoBehindStateTimeout);
		
		if(resetDecoderOnTransitionToVideoBehindState != -1)
			WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.init["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]: Reset video decoder on video behind: state:"+behindVideoFilterToString(resetDecoderOnTransitionToVideoBehindState)+" timeout:"+resetDecoderOnTransitionToVideoBehindStateTimeout);
			
		behindFilterLog = props.getPropertyBoolean("behindFilterLog", behindFilterLog);
		waitForShutdownTimeout = props.getPropertyInt("waitForShutdownTimeout", waitForShutdownTimeout);
		waitForDelayedShutdownTimeout = props.getPropertyInt("waitForDelayedShutdownTimeout", waitForDelayedShutdownTimeout);
		overlayCheckFrequency = props.getPropertyInt("overlayCheckFrequency", overlayCheckFrequency);
		overlayDebugLog = props.getPropertyBoolean("overlayDebugLog", overlayDebugLog);
		decoderVideoPendingFrameMax = props.getPropertyInt("decoderVideoPendingFrameMax", decoderVideoPendingFrameMax);
		encoderVideoZeroLengthFrameMax = props.getPropertyInt("encoderVideoZeroLengthFrameMax", encoderVideoZeroLengthFrameMax);
		multiThreadScaler = props.getPropertyBoolean("multiThreadScaler", multiThreadScaler);
		// end reading properties
		
		// pass through instances do not have native instances
		if (transcoderType == 1) {
			// create and set native session id
			try {
				// Log statements are drained right after creation, so messages from createInstance
				// are not lost even when it returns 0.
				nativeObj = nativeSession.createInstance();
				doNativeLogging();
				
				if(nativeObj == 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.init: Could not create native TranscodingSession.");
				} else {
					
					// Native setup runs only when createInstance returned a nonzero handle. The
					// license exchange runs only when the lookup string is found, and initInstance
					// runs either way.
					String s = (String) MediaStreamBase.sinfo.get("s");
					String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray(),s);
					String slp = "s"+(String)MediaStreamBase.sinfo.get("slp")+"="+RTMPRequestAdapter.fN(ModuleConnect.getN(147));
					int enc_offset = info.indexOf(slp);
					
					if (enc_offset >= 0) {
						TranscoderLongByReference remoteCtx = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, remoteCtx);
						
						byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] ctx = BufferUtils.longToByteArray(remoteCtx.value);
						int offset1 = ctx[3] & 0xFF;
						int offset2 = ctx[5] & 0xFF;
						
						for (int i = 0; i < 16; i++)
							ctx[(offset1+i) % 8] ^= key[(offset2+i) % 16];
						
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(ctx));
					}
	
					nativeSession.initInstance(nativeObj);
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.init[nativeSession.createInstance] ", e);
			}
		}
		
		// packet sorting
		if(transcoderType == 1)
			initPacketSorter();
		
		// build the pipeline
		if(transcoderType == 1) {
		
			TranscoderStreamPipelineVideo pipelineVideo = transcodingStream.getPipelineVideo();
			if(pipelineVideo != null) {
				int implementation = pipelineVideo.getImplementation();
				// The video pipeline is configured in a fixed order: create, GPU id, parameters,
				// then initialize.
				nativeSession.videoPipelineCreate(nativeObj, implementation);
				nativeSession.videoPipelineSetGPUID(nativeObj, pipelineVideo.getGPUID());
				nativeSession.videoPipelineApplyParameters(nativeObj);
				nativeSession.videoPipelineInitialize(nativeObj);
			}
		
			// build components
			List<TranscoderStreamDestination> transcoderStreamDestinations = transcodingStream.getDestinations();
			int activeVideoEncoderCount = 0;		// active video destination encoders
			int activeAudioEncoderCount = 0;		// active audio destination encoders
			int activeDataEncoderCount = 0;
			boolean videoEnabledDefault = true;
			boolean audioEnabledDefault = true;
			
			// For encoder streams, a track disabled in the capture session info is skipped for
			// every destination, whatever the destination itself says.
			if(transcodingStream.isEncoder()) {
				if(!transcodingStream.getCaptureSessionInfo().isVideoEnable())
					videoEnabledDefault = false;
				if(!transcodingStream.getCaptureSessionInfo().isAudioEnable())
					audioEnabledDefault = false;
			}
			
			// create the worker objects and shared video and audio objects
			Iterator<TranscoderStreamDestination> itTranscoderStreamDestination = transcoderStreamDestinations.iterator();
			
			Set<Integer> fourcc = new HashSet<Integer>();
			while(itTranscoderStreamDestination.hasNext()) {
				TranscoderStreamDestination transcoderStreamDestination = itTranscoderStreamDestination.next();
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				TranscoderStreamDestinationData transcoderStreamDestinationData = transcoderStreamDestination.getData();
				
				// don't support audio or video pass thru when encoding
				if(transcodingStream.isEncoder() && transcoderStreamDestination.isVideoPassThru() && transcoderStreamDestinationVideo != null) {
					transcoderStreamDestinationVideo.setCodec(-2);
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.init["+getContextStr()+"]: Video PassThru is not supported for encoder streams ["+transcoderStreamDestination.getName()+"]. Disabling video.");
				}
				if(transcodingStream.isEncoder() && transcoderStreamDestination.isAudioPassThru() && transcoderStreamDestinationAudio != null) {
					transcoderStreamDestinationAudio.setCodec(-2);
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.init["+getContextStr()+"]: Audio PassThru is not supported for encoder streams ["+transcoderStreamDestination.getName()+"]. Disabling audio.");
				}
					
				// don't allow an destination to be enabled with out audio of video.
				if(transcoderStreamDestination.isAudioDisable() && transcoderStreamDestination.isVideoDisable())
					transcoderStreamDestination.setEnable(false);
				
				// if this destination is enabled, create the encoder worker and encode session
				if(!transcoderStreamDestination.isEnable())
					continue;
				
				// Every enabled destination gets a session and a sort adder, keyed by its name.
				// Encoder workers are created only for the tracks that are present and enabled. A
				// duplicate name replaces the earlier entry.
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, transcoderStreamDestination);
				sessionDestinations.put(transcoderStreamDestination.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
				
				// if video is enable and we are not a audio only configuration
				if(videoEnabledDefault && !transcoderStreamDestination.isVideoDisable() && transcoderStreamDestinationVideo != null) {
					TranscoderWorkerVideoEncoder workerVideoEncoder = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(transcoderStreamDestination.getName(), workerVideoEncoder);
					TranscoderSessionVideoEncode videoEncodeSession = sessionVideo.addEncodeSession(transcoderStreamDestination.getName());
					videoEncodeSession.setLock(workerVideoEncoder.getLock());
					fourcc.add(new Integer(transcoderStreamDestinationVideo.getFourcc()));
					activeVideoEncoderCount++;
					liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncodeSession);
				}

				// if audio is enable and we are not a video only configuration
				if(audioEnabledDefault && !transcoderStreamDestination.isAudioDisable() && transcoderStreamDestinationAudio != null) {
					TranscoderWorkerAudioEncoder workerAudioEncoder = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(transcoderStreamDestination.getName(), workerAudioEncoder);
					TranscoderSessionAudioEncode audioEncodeSession = sessionAudio.addEncodeSession(transcoderStreamDestination.getName());
					audioEncodeSession.setLock(workerAudioEncoder.getLock());
					activeAudioEncoderCount++;
					liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncodeSession);
				}
				
				// if data is enabled
				if(transcoderStreamDestinationData != null) {
					TranscoderWorkerDataEncoder workerDataEncoder = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(transcoderStreamDestination.getName(), workerDataEncoder);
					TranscoderSessionDataEncode dataEncodeSession = sessionData.addEncodeSession(transcoderStreamDestination.getName());
					dataEncodeSession.setLock(workerDataEncoder.getLock());
					activeDataEncoderCount++;
					liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncodeSession);
				}
				
				// create the sort adder one per stream even
				TranscoderWorkerSortAdder workerSortAdder = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(transcoderStreamDestination.getName(), workerSortAdder);
			}
			
			// if all active encoders use the same fourcc, set their value also on the source
			if(fourcc.size() == 1) {
				int theFourcc = -1;
				for(Integer value : fourcc) {
					theFourcc = value;
				}
				
				if(theFourcc == 842094158)
					theFourcc = 842094169;
				
				transcodingStream.getSource().getVideo().setFourcc(theFourcc);
			}
			
			// setup the source, decoders and scaling
			TranscoderStreamSource transcoderStreamSource = transcodingStream.getSource();
			TranscoderStreamSourceVideo transcoderStreamSourceVideo = transcoderStreamSource.getVideo();
			TranscoderStreamSourceAudio transcoderStreamSourceAudio = transcoderStreamSource.getAudio();
			
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcodingStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcodingStream.getCountOfPassThroughVideoEncodes());

			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcodingStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcodingStream.getCountOfPassThroughAudioEncodes());
			
			// if there is at least 1 active encoder and the source has an video or audio stream, build the worker
			if(activeVideoEncoderCount > 0 && transcoderStreamSourceVideo != null) {
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoScalerWorker.setMultiThreadScaler(multiThreadScaler);
				videoDecoderWorker.init(liveStreamTranscoder, transcoderStreamSourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, transcoderStreamSourceVideo);
			}
			
			if(activeAudioEncoderCount > 0 && transcoderStreamSourceAudio != null) {
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, transcoderStreamSourceAudio);
			}

			// init each worker
			itTranscoderStreamDestination = transcoderStreamDestinations.iterator();
			while(itTranscoderStreamDestination.hasNext()) {
				TranscoderStreamDestination transcoderStreamDestination = itTranscoderStreamDestination.next();
				
				// if this destination is enabled
				if(!transcoderStreamDestination.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				if(transcoderStreamDestinationVideo != null) {
					TranscoderWorkerVideoEncoder workerVideoEncoder = videoEncoderWorkers.get(transcoderStreamDestination.getName());
					if(workerVideoEncoder != null)
						workerVideoEncoder.init(liveStreamTranscoder, transcoderStreamDestinationVideo);

					// The init notice is sent even when no encoder worker exists for this track,
					// so getEncode may return null here.
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcoderStreamDestination.getName()));
				}
				
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if(transcoderStreamDestinationAudio != null) {
					TranscoderWorkerAudioEncoder workerAudioEncoder = audioEncoderWorkers.get(transcoderStreamDestination.getName());
					if(workerAudioEncoder != null)
						workerAudioEncoder.init(liveStreamTranscoder, transcoderStreamDestinationAudio);
					
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcoderStreamDestination.getName()));
				}
				
				TranscoderStreamDestinationData transcoderStreamDestinationData = transcoderStreamDestination.getData();
				if(transcoderStreamDestinationData != null) {
					TranscoderWorkerDataEncoder workerDataEncoder = dataEncoderWorkers.get(transcoderStreamDestination.getName());
					if(workerDataEncoder != null)
						workerDataEncoder.init(liveStreamTranscoder, transcoderStreamDestinationData);
					
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(transcoderStreamDestination.getName()));
				}
				
				TranscoderWorkerSortAdder workerSortAdder = sortAdderWorkers.get(transcoderStreamDestination.getName());
				if(workerSortAdder != null)
					workerSortAdder.init(liveStreamTranscoder, transcoderStreamDestination);
			}
			
			// look for issues with intel and services
			boolean runModeIsService = Bootstrap.isRunModeService();
			if(Bootstrap.isNativeWindows() && runModeIsService) {
				// decoding using intel and running as a service
				if(transcoderStreamSource.getVideo().getImplementation() == 1) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.init["+getContextStr()+"]: Intel Quick Sync accelerated decoding may not available when running as a service on Windows.");
				}
				
				// encoding using intel and running as a service
				itTranscoderStreamDestination = transcoderStreamDestinations.iterator();
				while(itTranscoderStreamDestination.hasNext()) {
					TranscoderStreamDestination transcoderStreamDestination = itTranscoderStreamDestination.next();
					
					// if this destination is enabled
					if(!transcoderStreamDestination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
					if(transcoderStreamDestinationVideo == null)
						continue;
					
					if(transcoderStreamDestinationVideo.isPassThrough())
						continue;
					
					int implementation = transcoderStreamDestinationVideo.getDestination().getVideo().getImplementation();
					if(implementation == 1 || implementation == 4)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.init["+getContextStr()+"]: Intel Quick Sync accelerated encoding may not available when running as a service on Windows ["+ transcoderStreamDestination.getName() +"].");
					
				}
				
			}
			
			doNativeLogging();
			
			IMediaStream stream = liveStreamTranscoder.getStream();
			if(stream != null) {
				extractStreamInfo(stream);
			}
			
			loadOverlays();
		}
	}

	public String getContextStr() {
		return liveStreamTranscoder.getContextStr();
	}

	/**
	 * A statement is logged with the context "global" unless contextType is 0 or more. In that
	 * case the caller's context is used, with the mapped value added when the key
	 * "contextType:contextIndex" is found in contextMap. The level numbers 1 to 5 map to debug
	 * through fatal, and any other level is dropped.
	 */
	public static void processLogStatements(List<TranscoderLogStatement> statements, String contextStr, Map<String,String> contextMap) {
		
		if(statements.size() <= 0)
			return;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		
		for(TranscoderLogStatement logStatement : statements) {
			// global unless the statement carries a context
			String theContext = "global";
			if(logStatement.contextType >= 0) {
				theContext = contextStr;
				
				String value = null;
				String key = logStatement.contextType+":"+logStatement.contextIndex;
				if(contextMap != null) {
					synchronized(contextMap) {
						value = contextMap.get(key);
					}					
				}
				
				if(value != null)
					theContext += ":"+value;
			}
			
			logStatement.statement = "JNI:"+logStatement.statement.replace("{context}", theContext);
			
			switch(logStatement.level) {
			case 1: // debug
				logger.debug(logStatement.statement);
				break;
			case 2: // info
				logger.info(logStatement.statement);
				break;
			case 3: // warn
				logger.warn(logStatement.statement);
				break;
			case 4: // error
				logger.error(logStatement.statement);
				break;
			case 5: // fatal
				logger.fatal(logStatement.statement);
				break;
			}				
		}
		
	}

	/**
	 * Pulls the log statements not tied to a session by passing a native handle of 0, and logs
	 * them with the "global" context.
	 */
	public static void doNativeLogging(ITranscoderSessionNative nativeSession) {
		
		long nativeObj = 0;
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		processLogStatements(statements, "global", null);		
	}

	public void doNativeLogging() {
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		processLogStatements(statements, liveStreamTranscoder.getContextStr(), logContextMap);
	}
	
	public Object getLock() {return lock;}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// stream component management
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void initPacketSorter() {
		
		// create the sorter object
		if(liveStreamTranscoder.isSortPackets()) {
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setDebugLog(liveStreamTranscoder.isSortDebug());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName("LiveStreamTranscoderSorter-"+sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}

	private void shutdownPacketSorter() {
		if(packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * Called once through the initDestinations flag, not per packet.
	 */
	private void initDestinations(IMediaStream stream) {
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values()) {
			sessionDestination.init(stream);
		}
	}
	
	private void shutdownDestinations() {
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values()) {
			sessionDestination.shutdown();
		}
	}

	private void resetDestinations() {
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values()) {
			sessionDestination.reset();
		}
	}
	
	private void closeDestinations() {
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values()) {
			sessionDestination.close();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// data handling
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void handleOnMetadata(IMediaStream stream, AMFPacket metadataPacket, long timecode, boolean isResetStream) {
		// Destinations are set up lazily with the first stream seen, from either metadata, a
		// packet or startEncoder. The flag is cleared even if init throws, so a failed init is
		// never retried.
		if(initDestinations) {
			try {
				initDestinations(stream);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.handlePacket[initDestinations] ", e);
			}
			initDestinations = false;
		}

		if(packetSorter != null) {
			packetSorter.addDataSubmitTimecode(timecode);
		}
		
		calculateBitrate(stream, metadataPacket);
		
		encodeOnMetadataPacket(stream, metadataPacket, timecode, isResetStream);
	}
	
	/**
	 * Returns whether the transcoder can decode the codec. Types 15 and 18 are always accepted.
	 * Each unsupported-codec warning is logged once per session, and never for zero-size packets.
	 */
	private boolean isGoodPacket(AMFPacket packet) {
		
		boolean ret = false;
		
		switch(packet.getType()) {
		case 8:
			int audioCodec = FLVUtils.getAudioCodec(packet);
			boolean isAcodecOK = (
					audioCodec == 10 ||
					audioCodec == 2  ||
					audioCodec == 11 ||
					audioCodec == 7  ||
					audioCodec == 8  ||
					audioCodec == 9  ||
					audioCodec == 12);
			ret = isAcodecOK;
			
			if(packet.getSize() > 0 && !ret && audioFormatWarning) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.handlePacket["+liveStreamTranscoder.getAppInstance().getContextStr()+"]: Audio codec is not supported by transcoder. Can only be used as PassThru: "+FLVUtils.audioCodecToString(audioCodec));
				audioFormatWarning = false;
			}
			break;
		case 9:
			int videoCodec = FLVUtils.getVideoCodec(packet);
			boolean isVcodecOK = (videoCodec == 7 	|| 
					videoCodec == 10 	||
					videoCodec == 11 	||
					videoCodec == 9 	||
					videoCodec == 12 	||
					videoCodec == 8);
			
			ret = isVcodecOK;
		
			if(packet.getSize() > 0 && !ret && videoFormatWarning) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.handlePacket["+liveStreamTranscoder.getAppInstance().getContextStr()+"]: Video codec is not supported by transcoder. Can only be used as PassThru: "+FLVUtils.videoCodecToString(videoCodec));
				videoFormatWarning = false;
			}

			break;
		case 15:
		case 18:
			ret = true;
			break;
		}	
		
		return ret;
	}
	
	/**
	 * Source bitrates are filled in order of precedence. A pass-through destination's configured
	 * bitrate comes first, but only when no bitrate string is set. Then the onMetaData data rates,
	 * then the RTP track bitrates. Each track takes the first value found. When both tracks are
	 * known, the packet-based calculator is stopped.
	 */
	public void extractStreamInfo(IMediaStream stream) {

		// destination bitrate overwrites calculated bitrate, if a valid bitrate is found only calculate the missing one
		boolean sourceVideoBitrateFound = false;
		boolean sourceAudioBitrateFound = false;
		for(TranscoderStreamDestination transcoderStreamDestination : transcodingStream.getDestinations()) {
			
			// if this destination is disabled
			if(transcoderStreamDestination == null || !transcoderStreamDestination.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo destinationVideo = transcoderStreamDestination.getVideo();
			if(!sourceVideoBitrateFound && destinationVideo != null && destinationVideo.isPassThrough()) {
				String videoBitrateStr = destinationVideo.getBitrateStr();
				int destinationSourceVideoBitrate = destinationVideo.getBitrate();
				
				if(videoBitrateStr == null && destinationSourceVideoBitrate > 0) {
					synchronized(lock)
					{
						sourceVideoBitrate = destinationSourceVideoBitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					sourceVideoBitrateFound = true;
				}
			}
			
			TranscoderStreamDestinationAudio destinationAudio = transcoderStreamDestination.getAudio();
			if(!sourceAudioBitrateFound && destinationAudio != null && destinationAudio.isPassThrough()) {
				String audioBitrateStr = destinationAudio.getBitrateStr();
				int destinationSourceAudioBitrate = destinationAudio.getBitrate();
				
				if(audioBitrateStr == null && destinationSourceAudioBitrate > 0) {
					synchronized(lock)
					{
						sourceAudioBitrate = destinationSourceAudioBitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					sourceAudioBitrateFound = true;
				}
			}
		}

		// get all the metadata packet and look for stream information such as bitrate
		long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if(timecode < 0) {
			timecode = 0;
		}
		
		IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
		if(provider != null) {
			List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
			provider.onStreamStart(metadataPackets, timecode);
			if(metadataPackets.size() > 0) {
				AMFPacket pkt = metadataPackets.get(0);
				OnMetadataBasic presets = FLVUtils.getOnMetadataData(pkt);
				if(presets != null) {
					if(presets.audiodatarate > 0 && !sourceAudioBitrateFound) {
						synchronized(lock)
						{
							// onMetaData rates are in kilobits, and 1024 is used per kilo. For
							// example, audiodatarate 128 gives 131072.
							sourceAudioBitrate = (int)(presets.audiodatarate * 1024.0);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						sourceAudioBitrateFound = true;
					}
					
					if(presets.videodatarate > 0 && !sourceVideoBitrateFound) {
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(presets.videodatarate * 1024.0);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						sourceVideoBitrateFound = true;
					}
				}
			}
		}

		RTPStream rtpStream = stream.getRTPStream();
		if(rtpStream != null) {
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if(videoTrack != null) {
				int bitrate = videoTrack.getBitrate();
				if(bitrate > 0 && !sourceVideoBitrateFound) {
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					sourceVideoBitrateFound = true;
				}
			}
			
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if(audioTrack != null) {
				int bitrate = audioTrack.getBitrate();
				if(bitrate > 0 && !sourceAudioBitrateFound) {
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					sourceAudioBitrateFound = true;
				}
			}
		}
		
		// This reads the flags without the lock. They become true above or in calculateBitrate, so
		// calculation stops once both are known from any source.
		if(sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}

	/**
	 * Once the calculator finishes, only the bitrates not already known are taken from it, so
	 * values from extractStreamInfo are never overwritten. Notifications are sent outside the
	 * lock.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet) {
		if(bitrateCalculator.isCalculating()) {
			bitrateCalculator.handlePacket(stream, packet);
			if(!bitrateCalculator.isCalculating()) {
				boolean videoBitrateUpdated = false;
				boolean audioBitrateUpdated = false;
				synchronized(lock)
				{
					if(!sourceVideoBitrateAvailable) {
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						videoBitrateUpdated = true;
					}
					if(!sourceAudioBitrateAvailable) {
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						audioBitrateUpdated = true;
					}
				}
				
				if(videoBitrateUpdated)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if(audioBitrateUpdated)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		
		// checks the codec and warns once about unsupported ones; the result is not used
		isGoodPacket(packet);
		
		// The same lazy destination init as in handleOnMetadata. Whichever path runs first does
		// the work.
		if(initDestinations) {
			try {
				initDestinations(stream);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.handlePacket[initDestinations] ", e);
			}
			initDestinations = false;
		}
		
		// A single timestamp per packet, shared by the behind filter, the overlay check and
		// touchMediaPacketsReceived.
		long now = System.currentTimeMillis();	// save the system time, used for elapsed time to decoder and encoder

		updateBehindFilter(now);
		
		checkForOverlayUpdates(now);
		
		int packetType = packet.getType();
		
		synchronized(lock)
		{
			// Each source codec is resolved only once. The codec id reported by the publisher is
			// preferred, and the packet header is read only when that id is -1 and the packet has
			// the matching type. The value stays -1 until one of the two sources gives an answer.
			if(sourceAudioCodec == -1) {
				int acodec = stream.getPublishAudioCodecId();
				if(acodec == -1 && packetType == 8) {
					acodec = FLVUtils.getAudioCodec(packet);
				}
				if(acodec != -1)
					sourceAudioCodec = acodec;
			}
			if(sourceVideoCodec == -1) {
				int vcodec = stream.getPublishVideoCodecId();
				if(vcodec == -1 && packetType == 9) {
					vcodec = FLVUtils.getVideoCodec(packet);
				}
				if(vcodec != -1)
					sourceVideoCodec = vcodec;
			}
		}
		
		calculateBitrate(stream, packet);
		
		try {
			// The types follow the FLV tag types: 8 is audio, 9 is video, 15 and 18 are
			// data/metadata. A media packet counts as processed, and marks the session active,
			// only when a decoder worker exists for its track.
			switch(packetType) {
			case 8:
				if(packetSorter != null)
					packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				if(audioDecoderWorker != null) {
					incMediaPacketsAudioProcessed();
					touchMediaPacketsReceived(now);
					audioDecoderWorker.handlePacket(stream, packet);
				}
				break;
				
			case 9:
				if(packetSorter != null)
					packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				if(videoDecoderWorker != null) {
					incMediaPacketsVideoProcessed();
					touchMediaPacketsReceived(now);
					videoDecoderWorker.handlePacket(stream, packet);
				}
				break;
				
			case 15:
			case 18:
				if(packetSorter != null)
					packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				encodeDataPacket(stream, packet);
				break;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.handlePacket[handlePacket:"+packetType+"] ", e);
		}
	}

	protected void loadOverlays()
	{
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
		
		TranscoderStreamSource transcoderStreamSource = transcodingStream.getSource();
		if(transcoderStreamSource != null) {
			TranscoderStreamSourceVideo transcoderStreamSourceVideo = transcoderStreamSource.getVideo();
			if(transcoderStreamSourceVideo != null) {
				Map<Integer,TranscoderVideoOverlayFrame> overlays = transcoderStreamSourceVideo.getOverlayImages();
				if(overlays != null) {
					Iterator<TranscoderVideoOverlayFrame> it = overlays.values().iterator();
					while(it.hasNext()) {
						TranscoderVideoOverlayFrame overlayFrame = it.next();
						overlayFrame.loadImage(appInstance, false);
					}
				}
			}
		}
		
		List<TranscoderStreamDestination> transcoderStreamDestinations = transcodingStream.getDestinations();
		for(TranscoderStreamDestination transcoderStreamDestination : transcoderStreamDestinations) {
			
			// if this destination is disabled
			if(transcoderStreamDestination == null || !transcoderStreamDestination.isEnable())
				continue;
			
			// get the destination video
			TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
			if(transcoderStreamDestinationVideo == null)
				continue;
		
			Map<Integer,TranscoderVideoOverlayFrame> overlays = transcoderStreamDestinationVideo.getOverlayImages();
			if(overlays == null)
				continue;
			
			Iterator<TranscoderVideoOverlayFrame> it = overlays.values().iterator();
			while(it.hasNext()) {
				TranscoderVideoOverlayFrame overlayFrame = it.next();
				overlayFrame.loadImage(appInstance, false);
			}
		}
	}
	
	/**
	 * The first call only records the time. Overlay files are checked again only once
	 * overlayCheckFrequency ms have passed. A frame is reloaded only if it is marked for update
	 * checks and its file changed. It is re-added only if the load succeeded.
	 */
	protected void checkForOverlayUpdates(long systime)
	{
		if(overlayLastCheck == -1 || systime - overlayLastCheck >= overlayCheckFrequency) {

			boolean check = overlayLastCheck >= 0;
			overlayLastCheck = systime;

			WMSLogger logger = null;
			if(overlayDebugLog)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			if(check) {
				if(logger != null)
					logger.info("checkForOverlayUpdates: START");
				
				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
				
				TranscoderStreamSource transcoderStreamSource = transcodingStream.getSource();
				if(transcoderStreamSource != null) {
					TranscoderStreamSourceVideo transcoderStreamSourceVideo = transcoderStreamSource.getVideo();
					if(transcoderStreamSourceVideo != null) {
						Map<Integer,TranscoderVideoOverlayFrame> overlays = transcoderStreamSourceVideo.getOverlayImages();
						if(overlays != null) {
							Iterator<TranscoderVideoOverlayFrame> it = overlays.values().iterator();
							while(it.hasNext()) {
								TranscoderVideoOverlayFrame overlayFrame = it.next();
								
								if(!overlayFrame.isCheckForUpdates()) {
									if(logger != null)
										logger.info("checkForOverlayUpdates[decode:"+overlayFrame.getImagePath()+"]: NOT isCheckForUpdates");
									
									continue;
								}
												
								if(!overlayFrame.isImageFileUpdated(appInstance)) {
									if(logger != null)
										logger.info("checkForOverlayUpdates[decode:"+overlayFrame.getImagePath()+"]: NOT isImageFileUpdated");
									
									continue;
								}
								
								boolean loadImage = overlayFrame.loadImage(appInstance, true);
								if(logger != null)
									logger.info("checkForOverlayUpdates[decode:"+overlayFrame.getImagePath()+"]: loadImage: "+loadImage);
								
								if(loadImage) {
									transcoderStreamSourceVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
								}
							}
						}
					}
				}
				
				List<TranscoderStreamDestination> transcoderStreamDestinations = transcodingStream.getDestinations();
				for(TranscoderStreamDestination transcoderStreamDestination : transcoderStreamDestinations) {
					
					// if this destination is disabled
					if(transcoderStreamDestination == null || !transcoderStreamDestination.isEnable())
						continue;
					
					// get the destination video
					TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
					if(transcoderStreamDestinationVideo == null)
						continue;
				
					Map<Integer,TranscoderVideoOverlayFrame> overlays = transcoderStreamDestinationVideo.getOverlayImages();
					if(overlays == null)
						continue;
					
					Iterator<TranscoderVideoOverlayFrame> it = overlays.values().iterator();
					while(it.hasNext()) {
						TranscoderVideoOverlayFrame overlayFrame = it.next();
						
						if(!overlayFrame.isCheckForUpdates()) {
							if(logger != null)
								logger.info("checkForOverlayUpdates["+transcoderStreamDestination.getName()+":"+overlayFrame.getImagePath()+"]: NOT isCheckForUpdates");
							
							continue;
						}
									
						if(!overlayFrame.isImageFileUpdated(appInstance)) {
							if(logger != null)
								logger.info("checkForOverlayUpdates["+transcoderStreamDestination.getName()+":"+overlayFrame.getImagePath()+"]: NOT isImageFileUpdated");
							
							continue;
						}
						
						boolean loadImage = overlayFrame.loadImage(appInstance, true);
						if(logger != null)
							logger.info("checkForOverlayUpdates["+transcoderStreamDestination.getName()+":"+overlayFrame.getImagePath()+"]: loadImage: "+loadImage);
						
						if(loadImage) {
							transcoderStreamDestinationVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
						}
					}
				}
				
				if(logger != null)
					logger.info("checkForOverlayUpdates: STOP");
			}
		}
	}
	
	/**
	 * Runs at most once per behindFilterTimeout, and only after more than 1000 ms have passed,
	 * since the test is a strict "greater than". The offset is the age in ms of the oldest packet
	 * still queued in the video or audio session. It goes into a 10-slot rolling average, and that
	 * average picks the video and audio filter states.
	 */
	protected void updateBehindFilter(long systime)
	{		
		// lastBehindFilterTimecode is updated even when the filter is disabled, so a disabled
		// filter still costs only one check per interval.
		if(lastBehindFilterTimecode < 0 || systime-lastBehindFilterTimecode > behindFilterTimeout) {
			lastBehindFilterTimecode = systime;
			
			if(disableTranscoderBehindFilter)
				return;
			
			// Long.MAX_VALUE means "no queued packet". It stays that way when both peeks return
			// null, and the offset then counts as 0.
			long systimeOldest = Long.MAX_VALUE;
			
			// get the oldest packet
			TranscoderAMFPacketHolder videoPacket = sessionVideo.peekPacket();
			if(videoPacket != null) {
				if(videoPacket.systime < systimeOldest)
					systimeOldest = videoPacket.systime;					
			}
			
			TranscoderAMFPacketHolder audioPacket = sessionAudio.peekPacket();
			if(audioPacket != null) {
				if(audioPacket.systime < systimeOldest)
					systimeOldest = audioPacket.systime;
			}
				
			long newOffset = 0;
			
			// The debug mode ignores the real queues. It steps through the 11 offsets in the
			// switch below, moving one step every debugBehindTimeout ms (20 s), so every state is
			// entered and left once per 220 s cycle.
			if(debugBehind) {
				if(debugBehindTimecode < 0)
					debugBehindTimecode = systime;
				
				// switch the state; trigger logging 
				boolean log = false;
				if(systime-debugBehindTimecode > debugBehindTimeout) {
					debugBehindTimecode = systime;
					debugBehindState++;
					log = true;
				}
				
				int state = debugBehindState % 11;
				switch(state)
				{
				case 0:
					newOffset = 0;
					break;
				case 1:
					newOffset = behindVideoSkip1Frame;
					break;
				case 2:
					newOffset = behindVideoSkip2Frame;
					break;
				case 3:
					newOffset = behindVideoSkip4Frame;
					break;
				case 4:
					newOffset = behindVideoKeyOnly;
					break;
				case 5:
					newOffset = behindVideoOff;
					break;
				case 6:
					newOffset = behindAudioOff;
					break;
				case 7:
					newOffset = behindVideoKeyOnly;
					break;
				case 8:
					newOffset = behindVideoSkip4Frame;
					break;
				case 9:
					newOffset = behindVideoSkip2Frame;
					break;
				case 10:
					newOffset = behindVideoSkip1Frame;
					break;
				}
				
				if(log)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.updateBehindFilter["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]: DEBUG behind filter: "+newOffset);
				
			} else {
				if(systimeOldest == Long.MAX_VALUE)
					newOffset = 0;
				else
					newOffset = systime-systimeOldest;	
			}
			
			long currentOffset = newOffset;
			int newVideoState = TranscoderSession.BEHINDFILTER_VIDEO_ALL;
			int newAudioState = TranscoderSession.BEHINDFILTER_AUDIO_ALL;
			synchronized(lock)
			{
				// A ring buffer over behindFilterValues. Once it is full, the value being
				// overwritten is subtracted first, so behindFilterTotal always holds the sum of
				// the last 10 samples.
				int rollingIndex = (int)(behindFilterCount % behindFilterValues.length);				
				if(behindFilterCount >= behindFilterValues.length) {
					behindFilterTotal -= behindFilterValues[rollingIndex]; 
				}			
				behindFilterTotal += newOffset;
				behindFilterValues[rollingIndex] = newOffset;
				behindFilterCount++;
				
				// only calculate the offset after the array is first filled up
				if(behindFilterCount <= behindFilterValues.length)
					return;
				
				// Integer average over the 10 samples. For example, samples summing to 30000 give
				// 3000 ms, which is at least behindVideoSkip1Frame (2500) and below
				// behindVideoSkip2Frame (3500), so the result is SKIP1FRAME.
				newOffset = behindFilterTotal / behindFilterValues.length;
				behindOffset = newOffset;
				
				if(behindFilterLog) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.updateBehindFilter["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]: Timeoffset raw:"+currentOffset+" avg:"+newOffset);
				}
				
				// The thresholds are tested from the largest down, so the most severe matching
				// state wins. A threshold of 0 or less turns that level off, and the next lower
				// level is tried instead.
				if(behindVideoOff > 0 && newOffset >= behindVideoOff) {
					// turn video off
					newVideoState = BEHINDFILTER_VIDEO_OFF;
				} else if(behindVideoKeyOnly > 0 && newOffset >= behindVideoKeyOnly) {
					// key frames only
					newVideoState = BEHINDFILTER_VIDEO_KEYONLY;
				} else if(behindVideoSkip4Frame > 0 && newOffset >= behindVideoSkip4Frame) {
					newVideoState = BEHINDFILTER_VIDEO_SKIP4FRAME;
				} else if(behindVideoSkip2Frame > 0 && newOffset >= behindVideoSkip2Frame) {
					newVideoState = BEHINDFILTER_VIDEO_SKIP2FRAME;
				} else if(behindVideoSkip1Frame > 0 && newOffset >= behindVideoSkip1Frame) {
					newVideoState = BEHINDFILTER_VIDEO_SKIP1FRAME;
				}
							
				// Audio has only two states. With the defaults, audio is dropped only after the
				// average reaches 12000 ms, which is well past the point where video is switched
				// off.
				if(behindAudioOff > 0 && newOffset >= behindAudioOff) {
					newAudioState = BEHINDFILTER_AUDIO_OFF;
				}
			}
					
			// The decoder and encoders are reconfigured only on a state change, not on every
			// check. behindVideoState is written outside the lock, while getBehindData reads it
			// under the lock.
			if(newVideoState != behindVideoState) {
				
				switch(newVideoState) {
				case BEHINDFILTER_VIDEO_OFF:
					sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_OFF);
					setVideoEncoderSkipFrames(0);
					break;
				case BEHINDFILTER_VIDEO_KEYONLY:
					// KEYONLY sets the decoder filter to VIDEO_SEND_KEY (1). The encoders get no frame
					// skip because the decoder already thins the frames.
					sessionVideo.setDecoderFilter(TranscoderSessionVideo.VIDEO_SEND_KEY);
					setVideoEncoderSkipFrames(0);
					break;
				case BEHINDFILTER_VIDEO_SKIP4FRAME:
					sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
					setVideoEncoderSkipFrames(4);
					break;
				case BEHINDFILTER_VIDEO_SKIP2FRAME:
					sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
					setVideoEncoderSkipFrames(2);
					break;
				case BEHINDFILTER_VIDEO_SKIP1FRAME:
					sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
					setVideoEncoderSkipFrames(1);
					break;
				case BEHINDFILTER_VIDEO_ALL:
					sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
					setVideoEncoderSkipFrames(0);
					break;
				}
				
				// The state change is logged only after at least one video packet was processed,
				// which keeps the startup transition out of the log.
				if(getMediaPacketsVideoProcessed() > 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.updateBehindFilter["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]: Video behind filter state change. New state: "+behindVideoFilterToString(newVideoState));
				behindVideoState = newVideoState;
			}
			
			if(newAudioState != behindAudioState) {
				switch(newAudioState) {
				case BEHINDFILTER_AUDIO_OFF:
					sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_OFF);
					break;
				case BEHINDFILTER_AUDIO_ALL:
					sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_ALL);
					break;
				}
				
				if(getMediaPacketsAudioProcessed() > 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.updateBehindFilter["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]: Audio behind filter state change. New state: "+behindAudioFilterToString(newAudioState));
				behindAudioState = newAudioState;
			}
			
			// -1 turns this feature off. Otherwise the value is a video state, and a reset is
			// requested when the current state is at or above it. Because BEHINDFILTER_VIDEO_OFF
			// is 0xFF, it always counts as "above" any of the smaller states.
			if(resetDecoderOnTransitionToVideoBehindState != -1) {
				
				// if timed out
				if(resetDecoderOnTransitionToVideoBehindStateLastTime >= 0 && systime - resetDecoderOnTransitionToVideoBehindStateLastTime > resetDecoderOnTransitionToVideoBehindStateTimeout)
					resetDecoderOnTransitionToVideoBehindStateLastTime = -1;
				
				// The request is only raised here. It is consumed elsewhere through
				// getAndClearResetDecoder, and no second request is made while the first is still
				// pending.
				if(!resetDecoder.get() && resetDecoderOnTransitionToVideoBehindStateLastTime < 0 && behindVideoState >= resetDecoderOnTransitionToVideoBehindState) {
					resetDecoder.set(true);
					resetDecoderOnTransitionToVideoBehindStateLastTime = systime;
					
					WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.updateBehindFilter["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]: Reset video decoder on next key frame.");
				}
			}
		}
	}
	
	private void setVideoEncoderSkipFrames(int skipFrameCount) {

		List<TranscoderSessionVideoEncode> videoEncodeSessions = sessionVideo.getEncodes();
		for(TranscoderSessionVideoEncode videoEncodeSession : videoEncodeSessions) {
			videoEncodeSession.setSkipFrameCount(skipFrameCount);
		}
	}
	
	public String behindVideoFilterToString(int filter) {
		String str = "UNKNOWN";
		
		switch(filter) {
		case BEHINDFILTER_VIDEO_OFF:
			str = "ALLFRAMESOFF";
			break;
		case BEHINDFILTER_VIDEO_KEYONLY:
			str = "KEYFRAMESONLY";
			break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME:
			str = "SKIP4FRAME";
			break;
		case BEHINDFILTER_VIDEO_SKIP2FRAME:
			str = "SKIP2FRAME";
			break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME:
			str = "SKIP1FRAME";
			break;
		case BEHINDFILTER_VIDEO_ALL:
			str = "ALLFRAMESON";
			break;
		}
		
		return str;
				
	}
	
	public String behindAudioFilterToString(int filter) {
		String str = "UNKNOWN";
		switch(filter) {
		case BEHINDFILTER_AUDIO_OFF:
			str = "ALLFRAMESOFF";
			break;
		case BEHINDFILTER_AUDIO_ALL:
			str = "ALLFRAMESON";
			break;
		}
		
		return str;	
	}
	
	/**
	 * Metadata is forwarded only to data encoders that are active.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long timecode, boolean isResetStream) {

		// data
		Iterator<TranscoderWorkerDataEncoder> itTranscoderWorkerDataEncoder = dataEncoderWorkers.values().iterator();
		while(itTranscoderWorkerDataEncoder.hasNext()) {
			TranscoderWorkerDataEncoder transcoderWorkerDataEncoder = itTranscoderWorkerDataEncoder.next();
			if(transcoderWorkerDataEncoder.isActive()) {
				transcoderWorkerDataEncoder.addPassThroughOnMetadataPacket(packet, timecode, isResetStream);
			}
		}			
	}
	
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet) {

		// data
		Iterator<TranscoderWorkerDataEncoder> itTranscoderWorkerDataEncoder = dataEncoderWorkers.values().iterator();
		while(itTranscoderWorkerDataEncoder.hasNext()) {
			TranscoderWorkerDataEncoder transcoderWorkerDataEncoder = itTranscoderWorkerDataEncoder.next();
			if(transcoderWorkerDataEncoder.isActive()) {
				transcoderWorkerDataEncoder.addPassThroughPacket(packet);
			}
		}			
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// transcoder life cycle
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean shutdownWorkers(boolean waitOnShutdown, List<ITranscoderWorker> workersRunningAfterShutdown) {
		
		boolean ret = true;
		
		List<ITranscoderWorker> workersRunning = new ArrayList<ITranscoderWorker>();
		
		if(videoDecoderWorker != null) {
			// A true result from deactivate means the worker has not stopped yet. A false result
			// means it can be destroyed at once.
			if(videoDecoderWorker.deactivate()) {
				workersRunning.add(videoDecoderWorker);
			} else {
				videoDecoderWorker.destroy();
			}
		}
		
		if(videoScalerWorker != null) {
			if(videoScalerWorker.deactivate()) {
				workersRunning.add(videoScalerWorker);
			} else {
				videoScalerWorker.destroy();
			}
		}
		
		if(audioDecoderWorker != null) {
			if(audioDecoderWorker.deactivate()) {
				workersRunning.add(audioDecoderWorker);
			} else {
				audioDecoderWorker.destroy();
			}
		}
		
		for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers.values()) {
			if(videoEncoderWorker.deactivate()) {
				workersRunning.add(videoEncoderWorker);
			} else {
				videoEncoderWorker.destroy();
			}
		}
		
		for(TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkers.values()) {
			if(audioEncoderWorker.deactivate()) {
				workersRunning.add(audioEncoderWorker);
			} else {
				audioEncoderWorker.destroy();
			}
		}
		
		for(TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values()) {
			if(dataEncoderWorker.deactivate()) {
				workersRunning.add(dataEncoderWorker);
			} else {
				dataEncoderWorker.destroy();
			}
		}
		
		for(TranscoderWorkerSortAdder sortAdderWorker : sortAdderWorkers.values()) {
			if(sortAdderWorker.deactivate()) {
				workersRunning.add(sortAdderWorker);
			} else {
				sortAdderWorker.destroy();
			}
		}

		// wait till each worker has shutdown
		if(waitOnShutdown && workersRunning.size() > 0) {
			long start = System.currentTimeMillis();
			long now = start;

			while (true) {
				
				// The loop iterates over a copy because workersRunning is modified while it is
				// being walked.
				List<ITranscoderWorker> workerSnapshot = new ArrayList<ITranscoderWorker>();
				workerSnapshot.addAll(workersRunning);
				Iterator<ITranscoderWorker> itWorker = workerSnapshot.iterator();
				while(itWorker.hasNext()) {
					ITranscoderWorker worker = itWorker.next();
					if(!worker.isRunning()) {
						workersRunning.remove(worker);
						worker.destroy();
					}
				}

				now = System.currentTimeMillis();

				// break if timeout has been reached
				if (now - start > waitForShutdownTimeout)
					break;

				// break if all the workers are destroyed
				if (workersRunning.size() <= 0)
					break;

				// sleep for a ms
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}
			
			// Checked again after the loop so that a timeout is logged, rather than the normal
			// exit when all workers have stopped.
			if (now - start > waitForShutdownTimeout) {
				WMSLoggerFactory
						.getLogger(TranscoderWorkerVideoDecoder.class)
						.warn("TranscodingSession.close["+ liveStreamTranscoder.getAppInstance().getContextStr()+ "/" + liveStreamTranscoder.getStreamName() + "] Timeout waiting for transcoder workers to shutdown: " + waitForShutdownTimeout);
			}
			
			if(workersRunning.size() > 0) {
				Iterator<ITranscoderWorker> itWorker = workersRunning.iterator();
				while(itWorker.hasNext()) {
					ITranscoderWorker worker = itWorker.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn("TranscodingSession.close["+ liveStreamTranscoder.getAppInstance().getContextStr()+ "/" + liveStreamTranscoder.getStreamName() + "] Stuck worker: "+worker.getContextStr());
				}
				
				if(workersRunningAfterShutdown != null)
					workersRunningAfterShutdown.addAll(workersRunning);
				
				ret = false;
			}
			
		}
		
		return ret;
	}
		
	private void logTranscoderShutdown() {
	
		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, "transcoder", "transcoder-stop", 200, liveStreamTranscoder.getStreamName());
		
		TranscoderStreamSource transcoderStreamSource = transcodingStream.getSource();

		if(transcoderStreamSource.getVideo() != null) {
			if(transcoderStreamSource.getVideo().isLogStop()) {
				String json = "{\"ActiveDecodes\":\""+Server.getInstance().getTranscoderLicenseInUse()+"\"}";
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(json, null, "transcoder", "decoder-video-stop", 200, liveStreamTranscoder.getStreamName());
			}
		}
		
		if(transcoderStreamSource.getAudio() != null) {
			if(transcoderStreamSource.getAudio().isLogStop()) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, "transcoder", "decoder-audio-stop", 200, liveStreamTranscoder.getStreamName());
			}
		}
		
		// only log the destinations that were on
		for(TranscoderStreamDestination dest : transcodingStream.getDestinations()) {
			if(!dest.isEnable())
				continue;
			
			if(dest.getVideo() != null) {
				if(dest.getVideo().isLogStop()) {
					String json = "{\"name\":\""+dest.getName()+"\"}";
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(json, null, "transcoder", "encoder-video-stop", 200, liveStreamTranscoder.getStreamName());
				}
			}
			
			if(dest.getAudio() != null) {
				if(dest.getAudio().isLogStop()) {
					String json = "{\"name\":\""+dest.getName()+"\"}";
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(json, null, "transcoder", "encoder-audio-stop", 200, liveStreamTranscoder.getStreamName());
				}
			}
			
		}
	}
	
	public void resetStream(IMediaStream stream) {
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.resetStream["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]");
		
		try {
			resetDestinations();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.resetStream ", e);
		}
	}
	
	public void close(IMediaStream stream) {
		WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.close["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]");
		
		try {
			closeDestinations();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.close ", e);
		}		
	}
	
	/**
	 * A daemon thread that keeps polling stuck workers every 250 ms for up to
	 * waitForDelayedShutdownTimeout ms (120 s by default). The native instance is destroyed only
	 * if every worker stopped. On timeout, the native instance is left in place and the remaining
	 * workers are only logged.
	 */
	class DelayedTranscoderShutdown extends Thread {
		List<ITranscoderWorker> workersRunningAfterShutdown = null;
		String contextString = "unknown";
		
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			long checkTime = start;
			while(true) {
					
				List<ITranscoderWorker> workerSnapshot = new ArrayList<ITranscoderWorker>();
				workerSnapshot.addAll(workersRunningAfterShutdown);
				Iterator<ITranscoderWorker> itWorker = workerSnapshot.iterator();
				while(itWorker.hasNext()) {
					ITranscoderWorker worker = itWorker.next();
					if(!worker.isRunning()) {
						workersRunningAfterShutdown.remove(worker);
						worker.destroy();
					}
				}
				
				checkTime = System.currentTimeMillis();
				
				// exit if the workers complete
				if(workersRunningAfterShutdown.size()<=0)
					break;
				
				// terminate if over shutdown limit
				if(checkTime - start > waitForDelayedShutdownTimeout)
					break;
				
				try {
				Thread.sleep(250);
				} catch(Exception e) {}
			} 
	
			// if shutdown is sucessful
			if(workersRunningAfterShutdown.size() <= 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession#DelayedTranscoderShutdown.run["+contextString+"]: Delayed shutdown successful.");
				try {
					if(nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					
					nativeObj = 0;
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession#DelayedTranscoderShutdown.run["+contextString+"] ", e);
				}
				
			} else if(checkTime - start > waitForDelayedShutdownTimeout) { // shutdown failed because of timeout
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession#DelayedTranscoderShutdown.run["+contextString+"]: Delayed shutdown failed. Over time limit: "+waitForDelayedShutdownTimeout);
				Iterator<ITranscoderWorker> itWorker = workersRunningAfterShutdown.iterator();
				while(itWorker.hasNext()) {
					ITranscoderWorker worker = itWorker.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn("TranscodingSession#DelayedTranscoderShutdown.run["+contextString+"] Stuck worker: "+worker.getContextStr());
				}
			}
		}
	}
	
	public void shutdown(IMediaStream stream) {
		WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.shutdown["+liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName()+"]");
		
		// Shutdown order: stop events are logged, then the sorter, then the destinations, then the
		// workers, then the native instance. Each step catches its own exception so that a failure
		// does not skip the later steps.
		logTranscoderShutdown();
		
		try {
			shutdownPacketSorter();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.shutdown[shutdownPacketSorter] ", e);
		}
		
		try {
			shutdownDestinations();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.shutdown[shutdownDestinations] ", e);
		}
				
		boolean workersShutdownSuccess = false;
		List<ITranscoderWorker> workersRunningAfterShutdown = new ArrayList<ITranscoderWorker>();
		try {
			workersShutdownSuccess = shutdownWorkers(true, workersRunningAfterShutdown);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.shutdown[shutdownWorkers] ", e);
		}
		
		// all workers are shut down, so shutdown the native session
		if(workersShutdownSuccess) {
			try {
				if(nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				
				nativeObj = 0;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.shutdown[nativeSession] ", e);
			}
		} else { // workers were not shut down, start a shutdown watcher
			// Note: native session will not shutdown until all workers are deactivated

			DelayedTranscoderShutdown t = new DelayedTranscoderShutdown();
			t.workersRunningAfterShutdown = workersRunningAfterShutdown;
			t.contextString = liveStreamTranscoder.getAppInstance().getContextStr()+"/"+liveStreamTranscoder.getStreamName();
			t.setDaemon(true);
			t.start();
		}		
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker() {
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker() {
		return videoScalerWorker;
	}

	public void putVideoEncoderWorker(String destinationName, TranscoderWorkerVideoEncoder videoEncoderWorker) {
		synchronized(videoEncoderWorkers) {
			videoEncoderWorkers.put(destinationName, videoEncoderWorker);
		} 
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destinationName) {
		TranscoderWorkerVideoEncoder videoEncoderWorker = null;
		synchronized(videoEncoderWorkers) {
			videoEncoderWorker = videoEncoderWorkers.get(destinationName);
		}
		
		return videoEncoderWorker;		
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destinationName) {
		TranscoderWorkerVideoEncoder videoEncoderWorker = null;
		synchronized(videoEncoderWorkers) {
			videoEncoderWorker = videoEncoderWorkers.remove(destinationName);
		}
		return videoEncoderWorker;
	}
	
	public Set<String> getVideoEncoderWorkerNames() {
		Set<String> copy = new HashSet<String>();
		synchronized(videoEncoderWorkers) {
			copy.addAll(videoEncoderWorkers.keySet());
		}
		return copy;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers() {
		List<TranscoderWorkerVideoEncoder> copy = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers) {
			copy.addAll(videoEncoderWorkers.values());
		}
		return copy;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName) {
		TranscoderWorkerDataEncoder dataEncoderWorker = null;
		synchronized(dataEncoderWorkers) {
			dataEncoderWorker = dataEncoderWorkers.get(destinationName);
		}
		
		return dataEncoderWorker;
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String destinationName) {
		TranscoderWorkerSortAdder sortAdderWorker = null;
		synchronized(sortAdderWorkers) {
			sortAdderWorker = sortAdderWorkers.get(destinationName);
		}
		
		return sortAdderWorker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers() {
		List<TranscoderWorkerDataEncoder> copy = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers) {
			copy.addAll(dataEncoderWorkers.values());
		}
		return copy;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers() {
		List<TranscoderWorkerSortAdder> copy = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers) {
			copy.addAll(sortAdderWorkers.values());
		}
		return copy;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers() {
		List<TranscoderWorkerAudioEncoder> copy = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers) {
			copy.addAll(audioEncoderWorkers.values());
		}
		return copy;
	}
	
	public TranscoderWorkerAudioEncoder getAudioEncoderWorker(String destinationName) {
		TranscoderWorkerAudioEncoder audioEncoderWorker = null;
		synchronized(audioEncoderWorkers) {
			audioEncoderWorker = audioEncoderWorkers.get(destinationName);
		}
		
		return audioEncoderWorker;		
	}
	
	public TranscoderSessionDestination getSessionDestination(String destinationName) {
		TranscoderSessionDestination dest = null;
		synchronized(sessionDestinations) {
			dest = sessionDestinations.get(destinationName);
		}
		
		return dest;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String destinationName) {
		TranscoderSessionDestination dest = null;
		synchronized(sessionDestinations) {
			dest = sessionDestinations.remove(destinationName);
		}
		return dest;
	}
	
	public Set<String> getSessionDestinationNames() {
		Set<String> copy = new HashSet<String>();
		synchronized(sessionDestinations) {
			copy.addAll(sessionDestinations.keySet());
		}
		return copy;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations() {
		List<TranscoderSessionDestination> copy = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations) {
			copy.addAll(sessionDestinations.values());
		}
		return copy;
	}
	
	public long getNativeObj() {
		return nativeObj;
	}

	public ITranscoderSessionNative getNativeSession() {
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo() {
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio() {
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData() {
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker() {
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout() {
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int inputWaitTimeout) {
		waitForShutdownTimeout = inputWaitTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter() {
		return packetSorter;
	}

	public long getSourceVideoBitrate() {
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate() {
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable() {
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}		
	}

	public boolean isSourceAudioBitrateAvailable() {
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec() {
		synchronized(lock) {
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec() {
		synchronized(lock) {
			return sourceVideoCodec;
		}
	}

	public void addLogContextMap(String key, String value) {
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}
	}

	public long getMediaPacketsAudioProcessed() {
		synchronized(lock) {
			return mediaPacketsAudioProcessed;
		}
	}

	public long incMediaPacketsAudioProcessed() {
		synchronized(lock) {
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long inputProcessedPackets) {
		synchronized(lock) {
			mediaPacketsAudioProcessed = inputProcessedPackets;
		}
	}

	public long getMediaPacketsVideoProcessed() {
		synchronized(lock) {
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed() {
		synchronized(lock) {
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long inputProcessedPackets) {
		synchronized(lock) {
			mediaPacketsVideoProcessed = inputProcessedPackets;
		}
	}
	
	public void touchMediaPacketsReceived() {
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	public void touchMediaPacketsReceived(long inputTimecode) {
		synchronized(lock) {
			mediaPacketsLastReceivedTimecode = inputTimecode;
		}
	}

	public long getMediaPacketsLastReceivedTimecode() {
		synchronized(lock) {
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long inputTimecode) {
		synchronized(lock) {
			mediaPacketsLastReceivedTimecode = inputTimecode;
		}
	}

	/**
	 * A session is active if a media packet arrived within sessionActiveTimeout ms (500 by
	 * default). It is never active before the first packet.
	 */
	public boolean isSessionActive(long systime) {
		synchronized(lock) {
			if(mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			return systime-mediaPacketsLastReceivedTimecode <= sessionActiveTimeout;
		}
	}
	
	public long getSessionActiveTimeout() {
		synchronized(lock) {
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long inputSessionActiveTimeout) {
		synchronized(lock) {
			sessionActiveTimeout = inputSessionActiveTimeout;
		}
	}

	public int getDestinationCount() {
		int count = 0;
		synchronized(sessionDestinations) {
			count = sessionDestinations.size();
		}
		
		return count;
	}
	
	/**
	 * Counts the destinations whose encoders are in use, as either audio+video, audio only or
	 * video only. A destination with neither encoder in use is not counted. Each worker map is
	 * read under its own lock.
	 */
	public int[] getEncoderCounts() {
		int encoderCounts[] = new int[TRANSCODERCOUNT_TOTAL];
		
		// copy all the encoder names to make a copy of all the encoders
		List<String> workerEncoderNamesCopy = new ArrayList<String>();
		synchronized(sessionDestinations) {
			workerEncoderNamesCopy.addAll(sessionDestinations.keySet());
		}
		
		// look at each encoder and see if it is on or off
		Iterator<String> it = workerEncoderNamesCopy.iterator();
		while(it.hasNext())
		{
			String name = it.next();
			ITranscoderWorker workerAudioEncoder = null;
			ITranscoderWorker workerVideoEncoder = null;
			
			workerAudioEncoder = getAudioEncoderWorker(name);
			workerVideoEncoder = getVideoEncoderWorker(name);
			// if this audio name was found
			boolean audioOn = false;
			if(workerAudioEncoder != null)
				audioOn = workerAudioEncoder.isEncoderInUse();
			
			// if this video name was found
			boolean videoOn = false;
			if(workerVideoEncoder != null)
				videoOn = workerVideoEncoder.isEncoderInUse();
			
			if(audioOn && videoOn) {
				encoderCounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			} else if(audioOn) {
				encoderCounts[TRANSCODERCOUNT_AUDIO]++;
			} else if(videoOn) {
				encoderCounts[TRANSCODERCOUNT_VIDEO]++;
			}
		}
		
		return encoderCounts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder() {
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency() {
		return overlayCheckFrequency;
	}
	
	public void setOverlayCheckFrequency(int overlayCheckFrequency) {
		this.overlayCheckFrequency = overlayCheckFrequency;
	}
	
	public int getDecoderVideoPendingFrameMax() {
		return decoderVideoPendingFrameMax;
	}
	
	public void setDecoderVideoPendingFrameMax(int max) {
		decoderVideoPendingFrameMax = max;
	}
	
	public int getMaxPacketsWaiting() {
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting) {
		this.maxPacketsWaiting = maxPacketsWaiting;
	}
	
	public List<String> getPublisherNames()
	{
		List<String> publisherNameList = new ArrayList<String>();
		
		List<TranscoderSessionDestination> sessionDestinations = getSessionDestinations();
		if(sessionDestinations != null) {
			for(TranscoderSessionDestination sessionDestination : sessionDestinations) {
				String name = sessionDestination.getDstStreamName();
				publisherNameList.add(name);
			}
		}

		return publisherNameList;		
	}

	public List<Publisher> getPublishers()
	{
		List<Publisher> publisherList = new ArrayList<Publisher>();
		
		List<TranscoderSessionDestination> sessionDestinations = getSessionDestinations();
		if(sessionDestinations != null) {
			for(TranscoderSessionDestination sessionDestination : sessionDestinations) {
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher == null)
					continue;
				
				publisherList.add(publisher);
			}
		}
		
		return publisherList;		
	}

	public boolean isMultiThreadScaler() {
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler) {
		this.multiThreadScaler = multiThreadScaler;
	}
	
	public void setResetDecoder(boolean resetDecoder) {
		this.resetDecoder.set(resetDecoder);
	}
	
	/**
	 * Returns the pending reset request and clears it in one atomic step, so each request is
	 * consumed exactly once.
	 */
	public boolean getAndClearResetDecoder() {
		return this.resetDecoder.getAndSet(false);
	}

	public int getEncoderVideoZeroLengthFrameMax() {
		return encoderVideoZeroLengthFrameMax;
	}

	public void setEncoderVideoZeroLengthFrameMax(int encoderVideoZeroLengthFrameMax) {
		this.encoderVideoZeroLengthFrameMax = encoderVideoZeroLengthFrameMax;
	}

	public boolean isEncoder() {
		return liveStreamTranscoder.isEncoder();
	}
	
	/**
	 * Stops the bitrate calculation, starts the decoders if needed, then runs the same one-time
	 * destination init as the packet handlers.
	 */
	public void startEncoder() {
		if (bitrateCalculator != null) {
			bitrateCalculator.setCalculating(false);
		}
		if (videoDecoderWorker != null) {
			videoDecoderWorker.runIfNeeded();
		}
		if (audioDecoderWorker != null) {
			audioDecoderWorker.runIfNeeded();
		}
		
		if(initDestinations) {
			IMediaStream stream = liveStreamTranscoder.getStream();
			try {
				initDestinations(stream);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.handlePacket[initDestinations] ", e);
			}
			initDestinations = false;
		}

	}
}
