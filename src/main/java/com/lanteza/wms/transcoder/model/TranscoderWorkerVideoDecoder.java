/*
 * Drives one native video decoder for a live transcoding session. Packets queued on the shared
 * session video state are picked one at a time by run, filtered by key-frame and decode-mode
 * rules, and passed to the private handlePacket. handlePacket parses codec configuration, performs
 * one-time setup of the scaler, decoder, buffers and encoders, and feeds frames to the native
 * decoder. Decoded output is matched back to pending frame records by timecode and handed to the
 * scaler worker together with the ring slot it was decoded into. In capture-encoder mode no
 * packets are used: the decoder is polled against a capture device and frame records are created
 * with a fixed key-frame cadence. Work is selected under the session video lock, native decode
 * calls run outside it, and the lock is taken again only to hand frames to the scaler.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.capture.TranscoderVideoDecoderCaptureInfo;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Relies on the active, isRunning, lock, nativeSession, nativeObj, frameCount and runIfNeeded
 * members of TranscoderWorkerBase. init sets lock to the session video lock, so handlePacket and
 * run depend on init having been called first.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase {

	/**
	 * Bounds applied in handlePacket when a codec config arrives. Width must be above 32 and at
	 * most 7680, and height above 32 and at most 4320. Because the comparison is <=, a width of
	 * exactly 32 is rejected and 33 is accepted.
	 */
	public final static int DECODER_FRAMESIZE_MAX_WIDTH = 7680;
	public final static int DECODER_FRAMESIZE_MAX_HEIGHT = 4320;
	public final static int DECODER_FRAMESIZE_MIN_WIDTH = 32;
	public final static int DECODER_FRAMESIZE_MIN_HEIGHT = 32;
 
	private TranscoderStreamSourceVideo transcoderStreamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Scaler worker taken from the session. Decoded frames are handed to it with their ring slot,
	 * and the handoff is skipped when it is null.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;;
	
	/**
	 * One-shot flags. setupDecoder stays true until the scaler, decoder and buffers are built from
	 * the first usable codec config, or from capture info in encoder mode. setupEncoders stays
	 * true until the encoders receive the source size and rate. While either flag is true,
	 * ordinary frames are not fed to the decoder.
	 */
	private boolean setupDecoder = true;
	private boolean setupEncoders = true;
	/**
	 * Frames sent to the native decoder whose output has not come back yet, keyed by timecode so
	 * output can be matched to them. The size is capped by pendingFrameMax, which init replaces
	 * with the session's setting.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrameMap = new TreeMap<Long, TranscoderDecodedFrame>();
	private int pendingFrameMax = 150;
	/**
	 * Copy of the last codec config buffer, including its five leading bytes, that the native
	 * decoder accepted. It is replayed after a decoder reset.
	 */
	private byte[] lastCodecConfig = null;
	/**
	 * Value passed to the H264Utils and H265Utils helpers when walking a frame's NAL units. Each
	 * starts at 4 and is replaced by the value reported by each parsed config.
	 */
	private int h264NALUnitLen = 4;
	private int h265NALUnitLen = 4;
	
	/**
	 * Make each of the two frame-rate fallback warnings in handlePacket log only once.
	 */
	private boolean reportFrameRateMissing = true;
	private boolean reportFrameRateMax = true;
	/**
	 * decodeCodecConfig stays true until the native decoder accepts a config; until then every
	 * frame is also scanned for inline config and is not decoded. lastCodecConfigFailed makes the
	 * next config attempt rebuild the decoder first.
	 */
	private boolean decodeCodecConfig = true;
	private boolean lastCodecConfigFailed = false;
	
	private boolean logFirstCodecConfig = true;
	private boolean logFirstVideoFrame = true;
	/**
	 * When set, each frame handed off from a real packet queues a second, flagged holder for the
	 * same packet so one more frame is fetched, and the encoders are given twice the source frame
	 * rate.
	 */
	private boolean deinterlaceDoubleRate = false;
	private double deinterlaceDoubleRateFrameRate = 0;
	/**
	 * Last holder whose packet was fed to the decoder; the double-rate holder is built from its
	 * packet. run declares a local variable with the same name that hides this field.
	 */
	private TranscoderAMFPacketHolder workingPacketHolder = null;
	/**
	 * Codec id and implementation reported to the usage tracker. decoderCodec stays -1 until setup
	 * runs, and setup also stores -1 in encoder mode.
	 */
	private int decoderCodec = -1;
	private int decoderImplementation = -1;
	private int decoderCodecVersion = 0;
	/**
	 * True when the transcoder reads from a capture device instead of packets. Decoding is then
	 * polled every encoderSleepTime milliseconds, and every encoderKeyFrameInterval-th frame
	 * record is marked type 1.
	 */
	private boolean encoder = false;
	private int encoderSleepTime = 5;
	private long encoderFrameCount = 0;
	private long encoderKeyFrameInterval = 30;

	/**
	 * Atomic because the getters can read these from other threads. Both timecodes stay -1 until a
	 * frame is handed off in the decode loop.
	 */
	private AtomicLong decodeIterations = new AtomicLong(0);
	private AtomicLong lastFrameTimecode = new AtomicLong(-1);
	private AtomicLong lastKeyFrameTimecode = new AtomicLong(-1);
	/**
	 * Value returned by getDecoderFrameRate. It starts as the transcoder's source rate in init and
	 * is later replaced by the capture rate or by the rate resolved from the codec config.
	 */
	private double decoderFrameRate = 30;

	/**
	 * The context string is set before super.init, so log lines written during base initialisation
	 * include it. lock becomes the session video lock, so queue changes made here are serialized
	 * with any other code that synchronizes on sessionVideo.getLock().
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo transcoderStreamSourceVideo) {

		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);

		this.pendingFrameMax = this.transcodingSession.getDecoderVideoPendingFrameMax();

		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.transcoderStreamSourceVideo = transcoderStreamSourceVideo;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
		this.deinterlaceDoubleRate = transcoderStreamSourceVideo.isDeinterlaceDoubleRate();
		this.decoderImplementation = transcoderStreamSourceVideo.getImplementation();
		this.encoder = liveStreamTranscoder.isEncoder();
		this.decoderFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
		if (this.deinterlaceDoubleRate)
			WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscoderWorkerVideoDecoder.init["+this.getContextStr()+"]: Double rate deinterlacing is enabled for this incoming stream.");
	}
	
	/**
	 * Appends the running decode-call count, so every log line shows how far decoding has
	 * progressed.
	 */
	public String getContextStr()
	{
		return this.contextStr + ": decodeIterations:" + decodeIterations;
	}

	/**
	 * The native session fills a fresh info object for this decoder instance.
	 */
	public TranscoderVideoDecoderCaptureInfo videoDecoderGetCaptureInfo() {
		TranscoderVideoDecoderCaptureInfo value = new TranscoderVideoDecoderCaptureInfo();
		this.nativeSession.videoDecoderGetCaptureInfo(this.nativeObj, value);
		return value;
	}

	/**
	 * Recomputes each encoder output size from the decoded width and height. If any holder throws,
	 * the loop stops there and the exception is only logged.
	 */
	public void setupEncoderFrameSizes(long decoderFrameWidth, long decoderFrameHeight) {
		try {
			List<TranscoderVideoFrameSizeHolder>encoderFrameSizes = this.sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder frameSize : encoderFrameSizes) {				
				frameSize.calculateActualSize(decoderFrameWidth, decoderFrameHeight);				
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.setEncoderFrameSizes["+getContextStr()+"] ", ex);
		}
	}

	/**
	 * Creates one buffer set sized by the session's total encoder frame count, then registers one
	 * buffer per output size and stores the returned native index on that size holder. The method
	 * returns early only when set creation returns nonzero. A holder whose add call returns
	 * nonzero or leaves a negative index keeps its previous index.
	 */
	public void allocateEncoderBuffers() {
		long result = 0;
		
		try {
			long totalFrames = this.sessionVideo.getEncoderTotalFrames();
			result = this.nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, totalFrames);			
			doNativeLogging();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.allocateEncoderBuffers["+getContextStr()+"]: [videoEncoderBufferSetsCreate] ", ex);
		}

		if (result != 0) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.allocateEncoderBuffers["+getContextStr()+"]: [videoEncoderBufferSetsCreate]: Encoder buffer could not create encoder sets: " + this.sessionVideo.getEncoderTotalFrames());
			return;
		}

		try {
			List<TranscoderVideoFrameSizeHolder>encoderFrameSizes = this.sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder frameSize : encoderFrameSizes) {
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Preset to -1 so that a call which never writes the index is reported as a
				// failure by the check below.
				frameIndex.value = -1;
				TranscoderVideoFrameSize videoFrameSize = frameSize.getVideoFrameSize();
				try {
					result = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, frameSize.getActualWidth(), frameSize.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), videoFrameSize.getScaleMode(), frameIndex);
					doNativeLogging();
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.allocateEncoderBuffers["+getContextStr()+"]: ["+frameSize.toString() + "] ", ex);
				}

				if (result != 0 || frameIndex.value < 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.allocateEncoderBuffers["+getContextStr()+"]: ["+frameSize.toString() + "]: Encoder buffer could not be created.");
				} else {
					frameSize.setFrameIndex(frameIndex.value);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.allocateEncoderBuffers["+getContextStr()+"] ", ex);
		}
	}

	/**
	 * Builds the native decoder in this order: frame-size limits, create, GPU, capture device
	 * (encoder mode only), configured parameters, apply, optional parameter dump, initialize. A
	 * nonzero result at any step is logged and the later steps still run. allowCodecParameters is
	 * true only for first-time setup; resets and config retries pass false, which skips the
	 * parameter dump, the start event and setLogStop.
	 */
	private void setupDecoder(int codecId, int codecVersion, boolean allowCodecParameters)
	{
		
		try {
			long result = 0;
			TranscoderStreamSource source = this.liveStreamTranscoder.getTranscodingStream().getSource();
			if (source != null)
			{
				// The limits come from the stream source, not from this class's constants, and the
				// call is skipped when there is no source.
				this.nativeSession.videoDecoderSetFrameSizeLimits(this.nativeObj, source.getDecoderFrameSizeWidthMax(), source.getDecoderFrameSizeHeightMax(), source.getDecoderFrameSizeWidthMin(), source.getDecoderFrameSizeHeightMin());
				doNativeLogging();
			}
			
			// Native flag that is 1 when the decoder reads from a capture device instead of packet
			// data.
			long decoderForEncoder = encoder ? 1 : 0;
			result = this.nativeSession.videoDecoderCreate(this.nativeObj, decoderForEncoder, codecId, codecVersion, liveStreamTranscoder.getDecoderVideoImplementation(codecId), this.transcoderStreamSourceVideo.getFourcc());
			
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.setupDecoder["+getContextStr()+"]: Error videoDecoderCreate: "+ result);

			result = this.nativeSession.videoDecoderSetGPUID(this.nativeObj, transcoderStreamSourceVideo.getGPUID());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.setupDecoder["+getContextStr()+"]: Error videoDecoderSetGPUID: "+ result);	
			
			if (this.encoder)
			{
				TranscoderEncoderStreamInfo encoderStreamInfo = this.liveStreamTranscoder.getTranscodingStream().getEncoderStreamInfo();
				result = this.nativeSession.videoDecoderSetCaptureDevice(this.nativeObj, encoderStreamInfo.getCaptureDeviceId());
				doNativeLogging();
				if (result != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.setupDecoder["+getContextStr()+"]: Error videoDecoderSetCaptureDevice: "+ result);	
			}
			
			Map<String, String> decodingParameters = this.transcoderStreamSourceVideo.getEncodingParameters();
			
			if (decodingParameters != null && decodingParameters.size() > 0) {
				// Only parameters that resolve to native values are sent; a null or empty map
				// skips this step entirely.
				List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodingParameters, 0);
				if (parameterValues != null && parameterValues.size() > 0) {
					TranscoderNativeParameterValue[] parameterValuesA = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
					result = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, parameterValuesA);
					doNativeLogging();
					if (result != 0) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.setupDecoder["+getContextStr()+"]: Error videoDecoderSetParameterValues: " + result);
					}
				}
			}

			result = this.nativeSession.videoDecoderApplyParameters(this.nativeObj);
			doNativeLogging();
			if (result != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.videoDecoderApplyParameters["+getContextStr()+"]: Error videoDecoderInitialize: " + result);
			}
			
			if (allowCodecParameters && this.transcoderStreamSourceVideo.isLogDecodingParameters()){
				// Reads back the full parameter list for this implementation and logs each entry
				// as a type and description line followed by a group.variable: value line.
				List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(liveStreamTranscoder.getDecoderVideoImplementation(codecId), true);
				if (parameterValues != null && parameterValues.size() > 0) {
					TranscoderNativeParameterValue[] parameterValuesA = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
					result = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, parameterValuesA);
					doNativeLogging();
					if (result != 0) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.setupDecoder["+getContextStr()+"]: Error videoDecoderGetParameterValues: " + result);
					} else {
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info("TranscoderWorkerVideoDecoder.setupDecoder["+getContextStr()+"]: Video decoding parameters");
						for (int i = 0; i < parameterValuesA.length; i++) {
							TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder) parameterValuesA[i];
							logger.info("# " + param.dataTypeToString() + ": " +param.getDescription());	
							logger.info(param.getGroupName() + "." + param.getVariableName() + ": " +param.valueToString());								
						}
					}					
				}
			}			
			
			result = this.nativeSession.videoDecoderInitialize(this.nativeObj);
			doNativeLogging();
			if (result != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.setupDecoder["+getContextStr()+"]: Error videoDecoderInitialize: " + result);
			}

			// Emits a JSON-like start event built from the session codec info: codec, profile,
			// level, frame size, display size and rate. Profile and level are converted with the
			// H264Utils helpers only for codec ids 7 and 12; for other ids the raw number is
			// printed. With no codec info the event body is an empty string.
			if (allowCodecParameters) {
				MediaCodecInfoVideo mediaCodecInfoVideo = this.sessionVideo.getCodecInfo();
				StringBuffer jsonArry = new StringBuffer();
				if (mediaCodecInfoVideo != null) {
					jsonArry.append("{");
					jsonArry.append("\"codec\":\""+FLVUtils.videoCodecToString(mediaCodecInfoVideo.getCodecId())+"\", ");
					
					String videoProfile = mediaCodecInfoVideo.getCodecId() == 7 || mediaCodecInfoVideo.getCodecId() == 12 ? H264Utils.profileIDCToString(mediaCodecInfoVideo.getVideoProfile()) : mediaCodecInfoVideo.getVideoProfile() + "";
					jsonArry.append("\"profile\":\""+videoProfile+"\", ");
					
					String videoLevel = mediaCodecInfoVideo.getCodecId() == 7 || mediaCodecInfoVideo.getCodecId() == 12 ? H264Utils.levelIDCToString(mediaCodecInfoVideo.getVideoLevel()) : mediaCodecInfoVideo.getVideoLevel() + "";
					jsonArry.append("\"level\":\""+videoLevel+"\", ");				
																				
					jsonArry.append("\"frameSize\":\""+mediaCodecInfoVideo.getVideoWidth() + "x" + mediaCodecInfoVideo.getVideoHeight()+"\", ");					
					jsonArry.append("\"displaySize\":\""+mediaCodecInfoVideo.getDisplayWidth() + "x" + mediaCodecInfoVideo.getDisplayHeight()+"\", ");					
					jsonArry.append("\"frameRate\":" +mediaCodecInfoVideo.getFrameRate());					
					jsonArry.append("}");
				}
				WMSLogger accessEventLog = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				accessEventLog.info(jsonArry.toString(), null, "transcoder", "decoder-video-start", 200, this.liveStreamTranscoder.getStreamName());
				this.transcoderStreamSourceVideo.setLogStop(true);				
			}			
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerVideoDecoder.setupDecoder["+getContextStr()+"] ", ex);
		}
	}
	
	/**
	 * Creates, configures and initializes the native scaler from the stream's scaler settings. A
	 * nonzero result is logged, and the later steps still run.
	 */
	private void setupScaler()
	{
		
		try {
			long result = 0;
			TranscoderStreamScaler scaler = this.liveStreamTranscoder.getTranscodingStream().getScaler();

			result = this.nativeSession.videoScalerCreate(this.nativeObj);			
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.videoScalerCreate["+getContextStr()+"]: Error videoDecoderBuffersCreate: "+ result);
	
			result = this.nativeSession.videoScalerSetImplementation(this.nativeObj, scaler.getImplementation(), scaler.getGPUID());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.videoScalerSetImplementation["+getContextStr()+"]: Error videoDecoderBuffersCreate: "+ result);
			
			result = this.nativeSession.videoScalerInitialize(this.nativeObj);			
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.videoScalerInitialize["+getContextStr()+"]: Error videoDecoderBuffersCreate: "+ result);
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerVideoDecoder.setupDecoderBuffers["+getContextStr()+"] ", ex);
		}
	}
	
	/**
	 * Allocates as many decoder output slots as the session's decoder total frame count.
	 * handlePacket reduces decoderNextFrame modulo this count to pick the slot.
	 */
	private void setupDecoderBuffers()
	{
		
		try {
			long result = 0;

			result = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj, this.sessionVideo.getDecoderTotalFrames());			
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.setupDecoderBuffers["+getContextStr()+"]: Error videoDecoderBuffersCreate: "+ result);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerVideoDecoder.setupDecoderBuffers["+getContextStr()+"] ", ex);
		}
	}

	/**
	 * Reports work only while this worker is active; the queue state itself lives in sessionVideo.
	 */
	@Override
	protected boolean isWorkWaiting() {
		synchronized(this.lock) {
			if (!this.active)
				return false;
			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Entry point for incoming packets. It queues a holder under the shared lock and calls
	 * runIfNeeded; the decoding itself happens later in run.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) {

		synchronized(this.lock) {
			this.sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Advances the session's current decoder frame under the lock, then calls runIfNeeded so that
	 * queued work can be picked up.
	 */
	public void incDecoderCurrentFrame(){
		
		synchronized(this.lock) {
			this.sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass picks one unit of work under the lock and decodes it outside the lock. The loop
	 * exits, clearing isRunning and calling runIfNeeded, in three cases: the worker becomes
	 * inactive, the session returns a negative next decoder slot, or the pop finds the queue
	 * empty. An exception in one pass is logged and the loop continues.
	 */
	@Override
	public void run() {

		int iterations = 0;
		long decoderNextFrame = -1;
		boolean doDecode = true;
		
		while (true) {
			try {
				decoderNextFrame = -1;
				doDecode = true;
				TranscoderAMFPacketHolder workingPacketHolder = null;
				synchronized (this.lock) {
					if (!this.active) {
						this.isRunning = false;
						runIfNeeded();
						break;
					}
					decoderNextFrame = this.sessionVideo.getDecoderNextFrame();
					if (decoderNextFrame < 0) {
						this.isRunning = false;
						runIfNeeded();
						break;
					}
					AMFPacket packet = null;
					// In encoder mode no packet is taken. handlePacket is called with a null
					// holder and polls the capture decoder.
					if (!encoder){
						// use double rate buffers
						boolean isDoubleRateGetFrame = false;
						// A double-rate holder at the head of the queue is taken even while a
						// packet is still in process, since it feeds no new input to the decoder.
						if (deinterlaceDoubleRate)
						{
							TranscoderAMFPacketHolder tryPacketHolder = this.sessionVideo.peekPacket();
							if (tryPacketHolder != null)
								isDoubleRateGetFrame = tryPacketHolder.isDoubleRateGetFrame;
						}
						
						// Otherwise a new packet is taken only when the previous one is no longer
						// in process. If neither condition holds, the holder stays null, and
						// handlePacket runs with no input to keep draining the decoder.
						if (isDoubleRateGetFrame || !this.sessionVideo.isPacketInProcess())
						{
							workingPacketHolder = this.sessionVideo.popPacket();
							if (workingPacketHolder == null) {
								this.isRunning = false;
								runIfNeeded();
								break;
							}
							packet = workingPacketHolder.packet;
							
							// Codec config packets bypass every filter below.
							if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
							{
								boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								boolean lastDecodeKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
								
								// A double-rate holder is never treated as a key frame, so it
								// cannot end a wait for a key frame.
								if (workingPacketHolder.isDoubleRateGetFrame)
									isKeyFrame = false;
								
								// Filter mode 255 skips every frame. Mode 1 skips a non-key frame
								// unless the last packet handled was a key frame, so a sequence K
								// P P K P decodes K P, then K P. In other modes, while the session
								// waits for a key frame, non-key frames are dropped until one
								// arrives and clears the wait.
								int decodeFilterMode = this.sessionVideo.getDecoderFilter();
								
								if (decodeFilterMode == 255 || (decodeFilterMode == 1 && !isKeyFrame && !lastDecodeKeyFrame))
									doDecode = false;
								else if (this.sessionVideo.isWaitForKeyFrame()) {
									if (isKeyFrame)
										this.sessionVideo.setWaitForKeyFrame(false);
									else
										doDecode = false;
								} 
							}
						}
						
					}

					if (doDecode)
						iterations++;							
				}
				// Runs outside the lock, so packets can still be queued while the native calls are
				// in progress.
				if (doDecode)				
					handlePacket(workingPacketHolder, decoderNextFrame);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error("TranscoderWorkerVideoDecoder.run["+getContextStr()+"] ", ex);
			}
		}
	}
	
	/**
	 * Looks for a frame rate in two places. First it parses the RTP video track's framerate info.
	 * Then it asks the stream's metadata provider to produce stream-start packets at the later of
	 * the audio and video timecodes. Unparsable text and missing objects fall through, and 0.0
	 * means no rate was found.
	 */
	private double getFrameRateFromMetadata() {
		
		double frameRate = 0.0;
		
		IMediaStream stream = this.liveStreamTranscoder.getStream();
		
		if (stream != null) {
			
			if (frameRate <= 0.0) {
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null) {
					RTPTrack track = rtpStream.getVideoTrack();
					if (track != null) {
						String frameRateStr = track.getTrackInfo("framerate");
						if (frameRateStr != null) {
							try {
								frameRate = Double.parseDouble(frameRateStr);
							} catch (Exception e) {}
						}
					}
				}
			}
			
			if (frameRate <= 0.0) {
				
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null) {
					
					long tc = Math.max(stream.getAudioTC(), stream.getVideoTC());
					List<AMFPacket> toSend = new ArrayList<AMFPacket>();					
					
					// The provider fills toSend; only the first packet is parsed, with
					// FLVUtils.getOnMetadataData.
					metaDataProvider.onStreamStart(toSend, tc);
					
					if (toSend.size() > 0) {
						
						OnMetadataBasic metadataBasic = FLVUtils.getOnMetadataData(toSend.get(0));
						if (metadataBasic != null)
							frameRate = metadataBasic.framerate;
					}
				}				
			}
			
		}
		
		return frameRate;
		
	}

	/**
	 * Handles one unit of work. In encoder mode it performs one-time setup from capture info. For
	 * a real packet it processes codec config, performs first-time setup and adds the frame to the
	 * native decoder. Unless the unit is a double-rate request, it then calls videoDecoderDecode
	 * on slot decoderNextFrame modulo the decoder total frames until a frame comes out, the input
	 * is consumed, an error occurs or the worker stops. A double-rate request instead fetches one
	 * frame from that slot.
	 */
	private void handlePacket(TranscoderAMFPacketHolder workingPacketHolder, long decoderNextFrame) {
		
		long decoderTotalFrames = 0;
		AMFPacket packet = null;
		boolean isDoubleRateGetFrame = false;

		if (workingPacketHolder != null) {
			packet = workingPacketHolder.packet;
			isDoubleRateGetFrame = workingPacketHolder.isDoubleRateGetFrame;
		}
		
		// Set after each native decode call, so native logging is flushed once at the end instead
		// of after every call.
		boolean doNativeLogging = false;

		try {
			long result = 0;
			byte[] buffer = null;
			int encoderCount = 0;
			// Read once per call and used as the modulus for the ring slot; for example, next
			// frame 17 with 8 total frames decodes into slot 1.
			decoderTotalFrames = this.sessionVideo.getDecoderTotalFrames();

			if (this.encoder)		
			{
				// Encoder mode has no codec config, so setup is driven by the capture session's
				// frame size and rate.
				if (this.setupDecoder || this.setupEncoders)
				{
					TranscoderStream transcoderStream = this.liveStreamTranscoder.getTranscodingStream();
					transcoderStream.getEncoderStreamInfo();
					TranscoderCaptureSessionInfo captureSessionInfo = transcoderStream.getCaptureSessionInfo();
					int frameWidth = (int) captureSessionInfo.getVideoFrameWidth();
					int frameHeight = (int) captureSessionInfo.getVideoFrameHeight();
					double frameRate = captureSessionInfo.getVideoFrameRate();
					long videoFrameRateDivisor = captureSessionInfo.videoFrameRateDivisor;
					this.decoderFrameRate = frameRate;

					// A missing dimension is filled at 16:9. If both are missing the size becomes
					// 1920x1080. Height 720 alone gives a width of 16*720/9 = 1280, and width 1280
					// alone gives a height of 9*1280/16 = 720, with integer division truncating.
					if(frameWidth < 0 || frameHeight < 0) {
						if (frameWidth < 0 && frameHeight < 0) {
							frameWidth = 1920;
							frameHeight = 1080;
						}
						else {
							if (frameWidth < 0)
								frameWidth = (16*frameHeight) / 9;
							
							if (frameHeight < 0)
								frameHeight = (9*frameWidth) / 16;
						}						
					}
					
					encoderCount = this.sessionVideo.getEncoderCount();
					// Decoder setup waits until at least one encoder exists. In this mode the
					// codec id passed to setupDecoder is -1.
					if (encoderCount > 0) {
						int codecId = -1;
						int codecVersion = 0;
						if (this.setupDecoder) {
							this.decoderCodec = codecId; 
							this.decoderCodecVersion = codecVersion;
							// Sizes are computed first because allocateEncoderBuffers reads
							// getActualWidth and getActualHeight from the same holders.
							// setupDecoder is cleared only after every step has run.
							setupEncoderFrameSizes(frameWidth, frameHeight);
							Server.getInstance().getTranscoderContextServer().notifyTranscoderSessionLoadBalance(this.liveStreamTranscoder);
							this.setupScaler();
							this.setupDecoder(codecId, codecVersion, true);
							this.setupDecoderBuffers();
							this.allocateEncoderBuffers();
							this.setupDecoder = false;
						}
					}
					
					if (this.setupEncoders) {
						Iterator<TranscoderWorkerVideoEncoder> iterator = this.transcodingSession.getVideoEncoderWorkers().iterator();
						long captureFrameRateEnum = 0;
						
						// With a divisor above 1 the encoders receive a reduced rate. When both
						// captureFrameRateEnum and the denominator are positive, the rate is, for
						// example, 60000 / (1001 * 2) ≈ 29.97; otherwise the plain rate is
						// divided, for example 60 / 2 = 30. decoderFrameRate keeps the undivided
						// capture rate.
						if (videoFrameRateDivisor > 1)
						{
							captureFrameRateEnum = captureSessionInfo.getVideoFrameRateEnum();
							long captureFrameRateDen = captureSessionInfo.getVideoFrameRateDen();
							if ((captureFrameRateEnum > 0) && (captureFrameRateDen > 0))
								frameRate = ((double)captureFrameRateEnum / ((double)captureFrameRateDen * (double)videoFrameRateDivisor));
							else
								frameRate = frameRate / (double)videoFrameRateDivisor;	
						}
								
						this.deinterlaceDoubleRateFrameRate = frameRate;
						while (iterator.hasNext()) {
							TranscoderWorkerVideoEncoder encoder = iterator.next();
							encoder.setSourceVideoParams(frameWidth, frameHeight, this.deinterlaceDoubleRateFrameRate);
							encoder.setupEncoder();
						}
						this.setupEncoders = false;
					}
				}
			}
			else if (!isDoubleRateGetFrame && packet != null)
			{
				// Only packets of type 9 go on; any other packet is dropped without decoding.
				if (packet.getType() != 9)
					return;

				boolean doDecode = true;

				// Each pass-through encoder receives the packet as is. If every encoder is
				// pass-through, the frame is counted as sent and all encoder work is marked done
				// without decoding, although the config handling below still runs.
				if (this.sessionVideo.getPassThroughCount() > 0) {				 
					int nEncoderNonPassThrough = 0;
					Iterator<TranscoderWorkerVideoEncoder> iterator = this.transcodingSession.getVideoEncoderWorkers().iterator();
					while (iterator.hasNext()) {
						TranscoderWorkerVideoEncoder encoder = iterator.next();
						if (encoder.isPassThrough()) {
							encoder.addPassThroughPacket(packet);
						}
						else
							nEncoderNonPassThrough++;
					}
					if (nEncoderNonPassThrough == 0) {
						doDecode = false;
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
					}
				}

				boolean isDecoderConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				// Codec config packets do not change the key-frame state that filter mode 1 reads
				// in run.
				if (!isDecoderConfig)
					this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				buffer = packet.getData();
				
				// A packet with nothing after the five bytes that every parser below skips is
				// dropped.
				if (buffer.length <= 5) 
					return;

				// The decode timecode is the absolute timecode plus the offset FLVUtils reads from
				// the packet; for example, 1000 + 66 = 1066. This sum keys pendingFrameMap and is
				// what decoded output is matched against.
				long tc = packet.getAbsTimecode();
				long tcOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(buffer[0]);
				int codecId = FLVUtils.getVideoCodec(buffer[0]);
				int codecVersion = 0;
				
				tc = tc + tcOffset;
				
				// Each branch parses the payload after byte 5, stores the result on the session,
				// builds a codec info record holding a copy of that payload, and publishes it to
				// the transcoder. When a parser returns null, or the codec id has no branch, the
				// display size stays 0. That fails the size check below, so all encoders are
				// deactivated.
				if (isDecoderConfig) {
					long displayWidth = 0, displayHeight = 0;
					double frameRate = 0;
					MediaCodecInfoVideo mediaCodecInfoVideo = null;
					
					switch (codecId) {
					case 7: { 
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(buffer, 5);
						if (codecConfigInfo != null) {
							this.sessionVideo.setDecoderConfigInfo(codecConfigInfo);
							codecVersion = 0;
							mediaCodecInfoVideo = new MediaCodecInfoVideo();
							
							byte[] codecBytes = new byte[buffer.length - 5];
							System.arraycopy(buffer, 5, codecBytes, 0, codecBytes.length);								
							
							mediaCodecInfoVideo.setCodecId(codecId);
							mediaCodecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
							mediaCodecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
							mediaCodecInfoVideo.setVideoWidth(codecConfigInfo.width);
							mediaCodecInfoVideo.setVideoHeight(codecConfigInfo.height);
							mediaCodecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
							mediaCodecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
							mediaCodecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
							mediaCodecInfoVideo.setCodecConfig(codecBytes);
							// Kept for later frames, which are scanned for SEI units and inline
							// config using this value.
							this.h264NALUnitLen = codecConfigInfo.getNALUnitLen();
							
							displayWidth = codecConfigInfo.displayWidth;
							displayHeight = codecConfigInfo.displayHeight;
							frameRate = codecConfigInfo.frameRate;
							
							this.sessionVideo.setCodecInfo(mediaCodecInfoVideo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfoVideo);
						}
						
						break;
					}
					case 8: { 
						MediaCodecInfoVideo webmVideoConfigInfo = WebMUtils.webmTrackToVideoCodecConfig(codecId, buffer, 5, buffer.length - 5);
						
						this.sessionVideo.setDecoderConfigInfo(webmVideoConfigInfo);
						// This branch is the only one that takes a codec version from the parsed
						// config; the others use 0.
						codecVersion = webmVideoConfigInfo.getCodecVersion();
						byte[] codecBytes = new byte[buffer.length - 5];
						System.arraycopy(buffer, 5, codecBytes, 0, codecBytes.length);								
						
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						mediaCodecInfoVideo.setCodecId(codecId);
						mediaCodecInfoVideo.setVideoWidth(webmVideoConfigInfo.getFrameWidth());
						mediaCodecInfoVideo.setVideoHeight(webmVideoConfigInfo.getFrameHeight());
						mediaCodecInfoVideo.setDisplayWidth(webmVideoConfigInfo.getDisplayWidth());
						mediaCodecInfoVideo.setDisplayHeight(webmVideoConfigInfo.getDisplayHeight());
						mediaCodecInfoVideo.setFrameRate(webmVideoConfigInfo.getFrameRate());
						mediaCodecInfoVideo.setCodecConfig(codecBytes);
						
						displayWidth = webmVideoConfigInfo.getDisplayWidth();
						displayHeight = webmVideoConfigInfo.getDisplayHeight();
						frameRate = webmVideoConfigInfo.getFrameRate();
						
						this.sessionVideo.setCodecInfo(mediaCodecInfoVideo);
						this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfoVideo);
						
						break;
					}
					case 12: { 
						H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(buffer, 5, buffer.length - 5);
						if (h265CodecConfigInfo != null) {
							this.sessionVideo.setDecoderConfigInfo(h265CodecConfigInfo);
							codecVersion = 0;
							mediaCodecInfoVideo = new MediaCodecInfoVideo();
							
							byte[] codecBytes = new byte[buffer.length - 5];
							System.arraycopy(buffer, 5, codecBytes, 0, codecBytes.length);								
							
							mediaCodecInfoVideo.setCodecId(codecId);
							mediaCodecInfoVideo.setVideoLevel(h265CodecConfigInfo.getLevel());
							mediaCodecInfoVideo.setVideoProfile(h265CodecConfigInfo.getProfile());
							mediaCodecInfoVideo.setVideoWidth(h265CodecConfigInfo.getFrameWidth());
							mediaCodecInfoVideo.setVideoHeight(h265CodecConfigInfo.getFrameHeight());
							mediaCodecInfoVideo.setDisplayWidth(h265CodecConfigInfo.getDisplayWidth());
							mediaCodecInfoVideo.setDisplayHeight(h265CodecConfigInfo.getDisplayHeight());
							mediaCodecInfoVideo.setFrameRate(h265CodecConfigInfo.getFrameRate());
							mediaCodecInfoVideo.setCodecConfig(codecBytes);
							this.h265NALUnitLen = h265CodecConfigInfo.getNALUnitLen();
							
							displayWidth = h265CodecConfigInfo.getDisplayWidth();
							displayHeight = h265CodecConfigInfo.getDisplayHeight();
							frameRate = h265CodecConfigInfo.getFrameRate();
							
							this.sessionVideo.setCodecInfo(mediaCodecInfoVideo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfoVideo);
						}
						break;
					}
					case 11: { 
						
						MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(buffer, 5, buffer.length - 5);
						if (mpeg2ConfigInfo != null) {
							this.sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);
							codecVersion = 0;
							mediaCodecInfoVideo = new MediaCodecInfoVideo();
							
							byte[] codecBytes = new byte[buffer.length - 5];
							System.arraycopy(buffer, 5, codecBytes, 0, codecBytes.length);								
							
							mediaCodecInfoVideo.setCodecId(codecId);
							mediaCodecInfoVideo.setVideoLevel(mpeg2ConfigInfo.level);
							mediaCodecInfoVideo.setVideoProfile(mpeg2ConfigInfo.profile);
							mediaCodecInfoVideo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
							mediaCodecInfoVideo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
							mediaCodecInfoVideo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
							mediaCodecInfoVideo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
							mediaCodecInfoVideo.setFrameRate(mpeg2ConfigInfo.frameRate);
							mediaCodecInfoVideo.setCodecConfig(codecBytes);
							
							displayWidth = mpeg2ConfigInfo.displayWidth;
							displayHeight = mpeg2ConfigInfo.displayHeight;
							frameRate = mpeg2ConfigInfo.frameRate;
							
							this.sessionVideo.setCodecInfo(mediaCodecInfoVideo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfoVideo);
						}
						break;
					}
					case 10: { 
						MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(buffer, 5, buffer.length - 5);
						if (mpeg4CodecConfigInfo != null) {
							this.sessionVideo.setDecoderConfigInfo(mpeg4CodecConfigInfo);
							codecVersion = 0;
							mediaCodecInfoVideo = new MediaCodecInfoVideo();
							
							byte[] codecBytes = new byte[buffer.length - 5];
							System.arraycopy(buffer, 5, codecBytes, 0, codecBytes.length);								
							
							mediaCodecInfoVideo.setCodecId(codecId);
							mediaCodecInfoVideo.setVideoLevel(mpeg4CodecConfigInfo.level);
							mediaCodecInfoVideo.setVideoProfile(mpeg4CodecConfigInfo.profile);
							mediaCodecInfoVideo.setVideoWidth(mpeg4CodecConfigInfo.frameWidth);
							mediaCodecInfoVideo.setVideoHeight(mpeg4CodecConfigInfo.frameHeight);
							mediaCodecInfoVideo.setDisplayWidth(mpeg4CodecConfigInfo.displayWidth);
							mediaCodecInfoVideo.setDisplayHeight(mpeg4CodecConfigInfo.displayHeight);
							mediaCodecInfoVideo.setFrameRate(mpeg4CodecConfigInfo.frameRate);
							mediaCodecInfoVideo.setCodecConfig(codecBytes);
							
							displayWidth = mpeg4CodecConfigInfo.displayWidth;
							displayHeight = mpeg4CodecConfigInfo.displayHeight;
							frameRate = mpeg4CodecConfigInfo.frameRate;
							
							this.sessionVideo.setCodecInfo(mediaCodecInfoVideo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfoVideo);
						}	
						break;
					}
					}
					
					if (this.logFirstCodecConfig) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscoderWorkerVideoDecoder.handlePacket["+this.getContextStr()+"]: First codecConfig frame: " + 
								(mediaCodecInfoVideo == null ? "" : mediaCodecInfoVideo.toString()));
						this.logFirstCodecConfig = false;
					}
					
					// The frame rate falls back from the codec config to stream metadata, then to
					// the transcoder's configured source rate, each step used only if the previous
					// one gave nothing positive. A rate above a positive maximum is replaced by
					// the configured source rate; for example, 120 against a maximum of 60 becomes
					// the configured default.
					if (frameRate <= 0.0){
						double videoFrameRate = getFrameRateFromMetadata();
						if (videoFrameRate > 0.0)
							frameRate = videoFrameRate;
						
					}
					if (frameRate <= 0.0){
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						if (this.reportFrameRateMissing)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.handlePacket["+this.getContextStr()+"]: Source stream frame rate could not be calculated. Using default source stream frame rate: "+frameRate);
							this.reportFrameRateMissing = false;
						}
					}
					
					double maxSourceStreamFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxSourceStreamFrameRate > 0.0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate()){
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						if (this.reportFrameRateMax)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.handlePacket["+this.getContextStr()+"]: Source stream frame rate is greater sourceStreamMaxFrameRate ["+maxSourceStreamFrameRate+"]. Using default source stream frame rate: "+frameRate);
							this.reportFrameRateMax = false;
						}
					}
					
					this.decoderFrameRate = frameRate;
										
					// An out-of-range display size deactivates every encoder and stops handling of
					// this packet. The setup flags stay set, so a later valid config can still
					// trigger setup.
					if (displayWidth <= DECODER_FRAMESIZE_MIN_WIDTH || displayWidth > DECODER_FRAMESIZE_MAX_WIDTH) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.handlePacket["+this.getContextStr()+"]: videoDecoderDecodeDisplayWidth failed ["+(displayWidth+":"+DECODER_FRAMESIZE_MIN_WIDTH+":"+DECODER_FRAMESIZE_MAX_WIDTH)+"]: Encodes will not be playable");
						Iterator<TranscoderWorkerVideoEncoder> iterator = transcodingSession.getVideoEncoderWorkers().iterator();
						while (iterator.hasNext()) {
							TranscoderWorkerVideoEncoder encoder = iterator.next();
							encoder.setActive(false);
						}
						return;
					}

					if (displayHeight <= DECODER_FRAMESIZE_MIN_HEIGHT || displayHeight > DECODER_FRAMESIZE_MAX_HEIGHT) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.handlePacket["+this.getContextStr()+"]: videoDecoderDecodeDisplayHeight failed ["+(displayHeight+":"+DECODER_FRAMESIZE_MIN_HEIGHT+":"+DECODER_FRAMESIZE_MAX_HEIGHT)+"]: Encodes will not be playable");
						Iterator<TranscoderWorkerVideoEncoder> iterator = transcodingSession.getVideoEncoderWorkers().iterator();
						while (iterator.hasNext()) {
							TranscoderWorkerVideoEncoder encoder = iterator.next();
							encoder.setActive(false);
						}
						return;
					}
					
					encoderCount = this.sessionVideo.getEncoderCount();
					// First-time setup from the first valid config, in the same order as encoder
					// mode but using the parsed display size. setupDecoder stays true while there
					// are no encoders yet.
					if (encoderCount > 0 && setupDecoder) {
						this.decoderCodec = codecId; 
						this.decoderCodecVersion = codecVersion;
						if(displayWidth < 0 || displayHeight < 0) {
							if (displayWidth < 0 && displayHeight < 0) {
								displayWidth = 1920;
								displayHeight = 1080;
							}
							else {
								if (displayWidth < 0)
									displayWidth = (16*displayHeight) / 9;
								
								if (displayHeight < 0)
									displayHeight = (9*displayWidth) / 16;
							}						
						}
						setupEncoderFrameSizes(displayWidth, displayHeight);
						Server.getInstance().getTranscoderContextServer().notifyTranscoderSessionLoadBalance(this.liveStreamTranscoder);
						this.setupScaler();
						this.setupDecoder(codecId, codecVersion, true);
						this.setupDecoderBuffers();
						this.allocateEncoderBuffers();
						this.setupDecoder = false;
					}
					
					// setup encoders once the source frame size is known
					if (setupEncoders) {
						// Runs once. With double-rate deinterlacing the encoders receive twice the
						// source rate; for example, 25 becomes 50.
						Iterator<TranscoderWorkerVideoEncoder> iterator = this.transcodingSession.getVideoEncoderWorkers().iterator();
						this.deinterlaceDoubleRateFrameRate = frameRate * (deinterlaceDoubleRate ? 2 : 1);
						while (iterator.hasNext()) {
							TranscoderWorkerVideoEncoder encoder = iterator.next();
							encoder.setSourceVideoParams((int)displayWidth, (int)displayHeight, this.deinterlaceDoubleRateFrameRate);
							encoder.setupEncoder();
						}
						this.setupEncoders = false;
					}
					
				} // end isDecoderConfig
				
				// Sends a config to the decoder when this packet is a config. Until a config has
				// been accepted, it instead tries to extract one from an ordinary frame. Either
				// way at least one encoder must exist, and encoderCount is refreshed by the
				// assignment inside the condition.
				if ((isDecoderConfig || decodeCodecConfig) && (encoderCount=this.sessionVideo.getEncoderCount()) > 0) {
					
					byte[] codecConfigBuffer = null;
					if(isDecoderConfig)
						codecConfigBuffer = buffer;
					else {
						// The H264Utils path needs both sps and ppss found in the frame, and the
						// H265Utils path also needs vps, before a config is rebuilt. The
						// MPEG2Utils and MPEG4Utils paths scan a copy of the payload.
						byte[] extractedCodecConfig = null;
						switch (codecId) {
						case 7:
							RTPPacketCodecConfigInfo tempCodecConfigInfo = H264Utils.extractCodecConfigFromFrame(buffer, 5, buffer.length - 5, this.h264NALUnitLen);
							if (tempCodecConfigInfo != null) {
								if (tempCodecConfigInfo.sps != null && tempCodecConfigInfo.ppss != null) {
									extractedCodecConfig = H264Utils.codecConfigInfoToAVCC(tempCodecConfigInfo);										
								}
							}
							break;
						case 12:
							RTPPacketCodecConfigInfo tempCodecConfigInfoHVEC = H265Utils.extractCodecConfigFromFrame(buffer, 5, buffer.length - 5, this.h265NALUnitLen);
							if (tempCodecConfigInfoHVEC != null) {
								if (tempCodecConfigInfoHVEC.vps != null && tempCodecConfigInfoHVEC.sps != null && tempCodecConfigInfoHVEC.ppss != null) {
									extractedCodecConfig = H265Utils.codecConfigInfoToHVCC(tempCodecConfigInfoHVEC);										
								}
							}
							break;
						case 10:
							byte[] mpeg4DecodeBuff = new byte[buffer.length - 5];
							System.arraycopy(buffer, 5, mpeg4DecodeBuff, 0, mpeg4DecodeBuff.length);
							extractedCodecConfig = MPEG4Utils.extractCodecBytes(mpeg4DecodeBuff);
						break;
						case 11:
							byte[] mpegDecodeBuff = new byte[buffer.length - 5];
							System.arraycopy(buffer, 5, mpegDecodeBuff, 0, mpegDecodeBuff.length);
							extractedCodecConfig = MPEG2Utils.extractCodecBytes(mpegDecodeBuff);
						break;
						}
						// The rebuilt config is placed after five unused leading bytes, so it has
						// the same layout as a config packet and can be sent from offset 5.
						if(extractedCodecConfig != null) {
							codecConfigBuffer = new byte[extractedCodecConfig.length + 5];
							System.arraycopy(extractedCodecConfig, 0, codecConfigBuffer, 5, extractedCodecConfig.length);
							WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscodingSession.handlePacket["+this.getContextStr()+"]: Extract codec config from stream");								
						}

					}
					if (codecConfigBuffer != null && codecConfigBuffer.length > 5) {
						// After a failed config attempt, the decoder is rebuilt before the next
						// config is sent, without the start event or the parameter dump.
						if (lastCodecConfigFailed)
						this.setupDecoder(codecId, codecVersion, false);

						result = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, codecConfigBuffer, 5, codecConfigBuffer.length - 5);
						doNativeLogging = true;
						// On failure, at most the first 256 payload bytes are logged as hex; a
						// 40-byte payload logs all 40.
						if (result != 0) {
							int printLen = Math.min(256, codecConfigBuffer.length - 5);
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.handlePacket["+this.getContextStr()+"]: videoDecoderDecodeCodecConfig failed ["+(result+":"+printLen+":"+(codecConfigBuffer.length - 5)+"]: "+BufferUtils.encodeHexString(codecConfigBuffer, 5, printLen)));
							lastCodecConfigFailed = true;
						}
						else {
							// On success a full copy, leading bytes included, is kept for resets,
							// and decodeCodecConfig is cleared so later frames are no longer
							// scanned for config.
							lastCodecConfigFailed = false;
							if (codecConfigBuffer != null && codecConfigBuffer.length > 5) {
								this.lastCodecConfig = new byte[codecConfigBuffer.length];
								System.arraycopy(codecConfigBuffer, 0, this.lastCodecConfig, 0, this.lastCodecConfig.length);
							}
							this.decodeCodecConfig = false;	
						}
					}
				}
				

				// Nothing is fed to the decoder for config packets, for frames sent only to
				// pass-through encoders, or before setup and a first accepted config. The decode
				// loop below is skipped as well.
				if (!doDecode || isDecoderConfig || this.setupDecoder || this.setupEncoders || decodeCodecConfig) {
					if (doNativeLogging)
						this.doNativeLogging();
					return;
				}
					

				boolean resetDecoder = false;

				// Resets are checked only on key frames: one happens when the pending records
				// reach the limit (for example 150 entries) or when the session has requested it.
				// The session request is read only when the limit is not hit, because
				// getAndClearResetDecoder consumes it.
				if (isKeyFrame) {
					if (this.pendingFrameMax > 0 && this.pendingFrameMap.size() >= this.pendingFrameMax) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.handlePacketVideo["+this.getContextStr()+"]: Video decoder pending frame count["+this.pendingFrameMap.size()+"] is greater than limit["+this.pendingFrameMax+"], resetting");
						resetDecoder = true;
					}
					else if (this.liveStreamTranscoder.getTranscodingSession().getAndClearResetDecoder()) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoDecoder.handlePacketVideo["+this.getContextStr()+"]: Resetting video decoder [getAndClearResetDecoder]");
						resetDecoder = true;
					}
				}

				// A reset drops all pending records, rebuilds the decoder and replays the last
				// accepted config from offset 5.
				if (resetDecoder) {					
					this.pendingFrameMap.clear();						
					this.setupDecoder(codecId, codecVersion, false);
					if (this.lastCodecConfig != null) {
						result = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, this.lastCodecConfig, 5, this.lastCodecConfig.length - 5);
						doNativeLogging = true;
						if (result != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscodingSession.handlePacket["+this.getContextStr()+"]: Error videoDecoderDecodeCodecConfig: "+ result);
					}
				}
				
				this.sessionVideo.notifyOnBeforeDecodeFrame(this.transcoderStreamSourceVideo, this.frameCount);
				
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = tc;
				decodedFrame.frameType = frameType;

				TranscoderVideoFrameInfo videoFrameInfo = null;

				// SEI units are collected only for codec ids 7 and 12 and only when extraction is
				// enabled. SEI units and cloned extra data are attached to a frame info object,
				// which is stored on the source by timecode; the source's store is trimmed after
				// each put.
				if ((codecId == 7 || codecId == 12)  && this.liveStreamTranscoder.isExtractSEIDataFromDecodedStream()) {
					List<byte[]> seiUnits = new ArrayList<byte[]>();
					switch (codecId) {
						case 7:
							if (buffer.length > 5)
								H264Utils.getSEINALUnits(buffer, 5, buffer.length - 5, seiUnits, this.h264NALUnitLen);
							break;
						case 12:
							if (buffer.length > 5)
								H265Utils.getSEINALUnits(buffer, 5, buffer.length - 5, seiUnits, this.h265NALUnitLen);
							break;
					}
					if (seiUnits.size() > 0) {
						if (videoFrameInfo == null)
							videoFrameInfo = new TranscoderVideoFrameInfo(decodedFrame);
						videoFrameInfo.setSEINALUnits(seiUnits);
					}
				}
				
				if (packet.isExtraData()) {
					Map<String, Object> extraData = packet.extraDataClone();
					if (extraData != null) {
						if (videoFrameInfo == null)
							videoFrameInfo = new TranscoderVideoFrameInfo(decodedFrame);
						videoFrameInfo.setExtraData(extraData);
					}
				}
				
				if (videoFrameInfo != null) {
					this.transcoderStreamSourceVideo.putFrameInfo(tc, videoFrameInfo);
					this.transcoderStreamSourceVideo.trimFrameInfo();
				}
					
				// The record is added before the frame goes to the decoder, so it is already there
				// when the matching output comes back. A later frame with the same timecode
				// replaces it.
				this.pendingFrameMap.put(new Long(tc), decodedFrame);

				if (logFirstVideoFrame) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscoderWorkerVideoDecoder.handlePacket["+this.getContextStr()+"]: First video frame: "+
							"size:"+buffer.length+" timecode:"+tc+" frameType:"+decodedFrame.frameType+" ActiveDecodes: "+Server.getInstance().getTranscoderLicenseInUse());
					logFirstVideoFrame = false;
				}

				// Sends the payload after byte 5 with the summed timecode and frame type.
				// packetInProcess is then set, so run waits for this packet to be consumed before
				// taking another.
				result = this.nativeSession.videoDecoderAddFrame(this.nativeObj, buffer, 5, buffer.length - 5, tc, frameType);
				doNativeLogging = true;

				this.sessionVideo.setPacketInProcess(true);

				this.sessionVideo.notifyOnAfterDecodeFrame(this.transcoderStreamSourceVideo, this.frameCount);
				
				this.frameCount++;
				
				// Remembered so that a double-rate request can reuse this packet.
				this.workingPacketHolder = workingPacketHolder;
			} // end !encoder
			
			long decodeResult = 0;
			TranscoderLongByReference flags = new TranscoderLongByReference();
			TranscoderLongByReference decodedTimecode = new TranscoderLongByReference();
			TranscoderDecodedFrame decodedFrame = null;

			// Decode loop. Each pass asks the decoder to fill the current slot and reads back the
			// flags and the output timecode.
			if (!isDoubleRateGetFrame) {
				
				boolean frameDecoded = false;
				int decodeCounter = 0;
				
				while (true) {

					if (!this.isActive()) {
						this.sessionVideo.setPacketInProcess(false);
						break;
					}
					
					// Outside encoder mode the loop gives up after 100 passes. Encoder mode has no
					// cap and sleeps between passes instead.
					if (!this.encoder && ++decodeCounter > 100) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.handlePacketVideo[decodeloop]["+this.getContextStr()+"]: Seems to be stuck.");
						this.sessionVideo.setPacketInProcess(false);
						break;
					}

					// Reset before each call so values from the previous pass are not read again;
					// -1 means no timecode was returned.
					flags.value = 0;
					decodedTimecode.value = -1;
					decodeResult = this.nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % decoderTotalFrames, flags, decodedTimecode);
					doNativeLogging = true;
					long decodeIterationsTotal = decodeIterations.incrementAndGet();

					// Any nonzero decode result ends the loop and frees the queue for the next
					// packet.
					if (decodeResult != 0) {
						this.sessionVideo.setPacketInProcess(false);
						break;
					}

					decodedFrame = null;

					// Flag bit 0x1 or 0x40 ends the loop after this pass and clears
					// packetInProcess, so run may take the next packet.
					if ((flags.value & 0x00000001) == 1 || (flags.value & 0x00000040) == 64) {
						this.sessionVideo.setPacketInProcess(false);
						frameDecoded = true;
					}

					// An output frame is handed on only when both bits 0x2 and 0x4 are set.
					if ((flags.value & 0x00000002) == 2 && (flags.value & 0x00000004) == 4) {
						// Capture output has no pending record, so one is created here. Every
						// encoderKeyFrameInterval-th frame (0, 30, 60, ... by default) is type 1
						// and the rest are type 2. Overlay updates are checked every 30 frames,
						// and the timecode is also given to the packet sorter.
						if (this.encoder) {
							TranscoderSession transcodingSession = this.liveStreamTranscoder.getTranscodingSession();
							TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
							if (packetSorter != null) {
								packetSorter.addVideoSubmitTimecode(decodedTimecode.value);
							}
							long currentTimeMS = System.currentTimeMillis(); 
							if ((this.encoderFrameCount%30) == 0)
								transcodingSession.checkForOverlayUpdates(currentTimeMS);

							long decoderFrameType = 2;
							if ((this.encoderFrameCount % this.encoderKeyFrameInterval) == 0)
								decoderFrameType = 1;
							this.encoderFrameCount++;

							decodedFrame = new TranscoderDecodedFrame();
							decodedFrame.frameType = decoderFrameType;
							decodedFrame.timecode = decodedTimecode.value;
						}				 
						else {
							// Output is matched to the pending record with the same timecode, and
							// all older records are dropped. For example, with pending 100, 133
							// and 166 and output 133, 100 is discarded, 133 is returned and 166
							// stays. An unmatched timecode yields null, so nothing is handed on.
							if (decodedTimecode.value != -1) {
								Long timecode = new Long(decodedTimecode.value);
								SortedMap<Long, TranscoderDecodedFrame> olderFrames = this.pendingFrameMap.headMap(timecode);
								if (olderFrames.isEmpty() == false)
									olderFrames.clear();
	
								decodedFrame = this.pendingFrameMap.remove(timecode);

							}
						}

						// The handoff takes the lock so that the sent-frame count, the scaler
						// queue and the last timecodes change together. The frame carries the slot
						// it was decoded into.
						synchronized(this.lock) {
							
							if (decodedFrame != null) {
								// don't hold frame; pass to scaler asap
								sessionVideo.incDecoderSentFrames();
								if (this.videoScalerWorker != null)
								{
									decodedFrame.decoderNextFrame = decoderNextFrame;
									this.videoScalerWorker.addDecodedFrame(decodedFrame);
								
								}
		
								this.lastFrameTimecode.set(decodedFrame.timecode);
								if (decodedFrame.frameType == 1)
									this.lastKeyFrameTimecode.set(decodedFrame.timecode);
							}
						}
						
						// With double-rate deinterlacing, each handed-off frame from a fed packet
						// queues a flagged holder for the same packet. run may take that holder
						// even while the packet is still in process.
						if (decodedFrame != null && this.workingPacketHolder != null && this.deinterlaceDoubleRate) {
							TranscoderAMFPacketHolder doubleRatePacketHolder = new TranscoderAMFPacketHolder(this.workingPacketHolder.packet);
							doubleRatePacketHolder.isDoubleRateGetFrame = true;
							this.sessionVideo.addPacket(doubleRatePacketHolder, 0);
						}
							
						frameDecoded = true;
					}

					if (!this.encoder) {
						// Usage is reported on decode iterations 1, 101, 201 and so on.
						if (decodeIterationsTotal > 0 && (decodeIterationsTotal - 1) % 100 == 0) {
							this.transcoderUsageTracker.setDecodeVideo(this.decoderCodec);
							this.transcoderUsageTracker.setDecodeVideoImplementation(this.decoderImplementation);
						}
					}					
					
					if (frameDecoded)
						break;					
					// Capture mode polls: it sleeps encoderSleepTime milliseconds (5 by default)
					// between passes until a frame appears.
					if (this.encoder)
					{
						Thread.currentThread().sleep(this.encoderSleepTime);        	
					}							
				}
			}else {

				// Double-rate request: no input is added. One frame is fetched from the same slot,
				// marked type 2 and handed to the scaler, with no pending-record matching and no
				// update of the last timecodes.
				flags.value = 0;
				decodedTimecode.value = -1;
				nativeSession.videoDecoderGetFrame(nativeObj, decoderNextFrame % decoderTotalFrames, decodedTimecode);
				doNativeLogging = true;
				long decodeIterationsTotal = decodeIterations.incrementAndGet();
				decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.frameType = 2;
				decodedFrame.timecode = decodedTimecode.value;
				
				synchronized(this.lock) {
					if (decodedFrame != null) {
						sessionVideo.incDecoderSentFrames();
						if (this.videoScalerWorker != null)
						{
							decodedFrame.decoderNextFrame = decoderNextFrame;
							this.videoScalerWorker.addDecodedFrame(decodedFrame);
						}
					}
				}
				
				if (!this.encoder) {
					if (decodeIterationsTotal > 0 && (decodeIterationsTotal - 1) % 100 == 0) {
						this.transcoderUsageTracker.setDecodeVideo(this.decoderCodec);
						this.transcoderUsageTracker.setDecodeVideoImplementation(this.decoderImplementation);
					}
				}
			}

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscodingSession.handlePacketVideo[" + this.getContextStr() + "] ", e);
		}
		
		if (doNativeLogging) {
			this.doNativeLogging();		
		}
	
	}

	public int getEncoderSleepTime() {
		return this.encoderSleepTime;
	}

	/**
	 * Takes effect on the next polling pass; the value is not range-checked.
	 */
	public void setEncoderSleepTime(int sleepTime) {
		this.encoderSleepTime = sleepTime;
	}

	/**
	 * @return the lastFrameTimecode
	 */
	public long getLastFrameTimecode() {
		return lastFrameTimecode.get();
	}

	/**
	 * @return the lastKeyFrameTimecode
	 */
	public long getLastKeyFrameTimecode() {
		return lastKeyFrameTimecode.get();
	}

	/**
	 * Counts native decode and get-frame calls, not frames produced, so a pass that yields no
	 * frame still counts.
	 */
	public long getDecodedFrameCount() {
		return this.decodeIterations.get();
	}
	
	/**
	 * Returns the last value set by init, by capture setup or by codec-config rate resolution.
	 */
	public double getDecoderFrameRate() {
		return this.decoderFrameRate;
	}

}
