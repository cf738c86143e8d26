/*
 * Runs one video output of a live transcode: it queues decoded frames or untouched packets, feeds
 * the frames to a native encoder and publishes what comes out. init reads the destination settings
 * and registers the output frame size with the shared video session, and setupEncoder must then
 * create and configure the native encoder through a fixed chain of native calls. addEncoderFrame
 * and addPassThroughPacket queue work under the session video lock, and run drains that queue,
 * applies skip and key-frame rules, encodes, and hands each output packet either to the session's
 * packet sorter or straight to the destination publisher. Before the first frame reaches a
 * destination, a codec-config packet built from the encoded output is sent and the stream's codec
 * info is updated.
 */
package com.lanteza.wms.transcoder.model;

import java.io.RandomAccessFile;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Relies on TranscoderWorkerBase for lock, active, isRunning, nativeSession, nativeObj,
 * transcodingSession, maxCycleCount, transcoderUsageTracker and runIfNeeded. No field here is
 * declared volatile, so fields other than the atomics are meant to be read and written by the
 * worker thread or under lock.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name; it is the key for the session destination, the sort adder worker, the
	 * encode session, the sorter queue and the native log context.
	 */
	private String name = null;
	private TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Stays -1 until setupEncoder gets the holder for this output size; it is then passed to every
	 * native buffer and encode call.
	 */
	private long frameSizeIndex = -1L;
	/**
	 * Also -1 until videoEncoderAdd succeeds; while it is -1, run still calls the native encoder
	 * with this value.
	 */
	private long encoderIndex = -1L;
	/**
	 * Passed unchanged to videoEncoderSetDefaults together with videoEncoderType, which init
	 * derives from the destination profile.
	 */
	private long videoEncoderPAL = 0L;
	private long videoEncoderType = 0L;
	/**
	 * FIFO of pending work, guarded by lock: producers append under the lock and run removes the
	 * head under the same lock.
	 */
	private List<TranscoderEncodeFrameHolder> framesWaiting = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean isPassThrough = false;
	private boolean isDisable = false;
	private int codec = -1;
	private int implementation = -1;
	/**
	 * Number of frames dropped between encoded frames. It also divides the encoder frame rate, so
	 * a value of 2 keeps one frame in three.
	 */
	private int destinationSkipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	/**
	 * When true, the encoder follows source key frames, and a source key frame restarts the skip
	 * count; when false, run forces a key frame every keyFrameInterval frames.
	 */
	private boolean isKeyFollow = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * Size of each NAL length prefix in the encoder output, used to parse and rewrite SEI in
	 * sendH264Frame. It is 4 until a codec config reports otherwise.
	 */
	private int h264NALUnitLen = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * Makes the caption-skip warning print once per worker instead of on every frame.
	 */
	private boolean reportCEA608Skip = true;
	
	/**
	 * Each flag logs only the first failure in a run of failed native calls; a success re-arms it.
	 */
	private boolean showEncodeError = true;
	private boolean showGetFrameError = true;
	
	/**
	 * A key frame triggers recreation of the encoder once zeroLengthFrameCount, the number of
	 * back-to-back encode calls that gave no output packets, exceeds this limit; 0 or less turns
	 * the check off.
	 */
	private int zeroLengthFrameMax = 150;
	private int zeroLengthFrameCount = 0;

	/**
	 * Atomics so that the getters at the end of the class can be read from other threads without
	 * taking lock.
	 */
	private AtomicLong encodedFrameCount = new AtomicLong(0);
	private AtomicLong lastFrameTimecode = new AtomicLong(0);
	private AtomicLong lastKeyFrameTimecode = new AtomicLong(0);
	
	/**
	 * Debug dump of H.264 output to a file under the server home. The IsFirst flag clears any old
	 * file on the first write only.
	 */
	private boolean debugWriteVideoEncodeOutput = false;
	private boolean debugWriteVideoEncodeOutputIsFirst = true;
	
	/**
	 * Last bitrate pushed to the native encoder; -1 ensures that the first positive update is
	 * always applied.
	 */
	private int videoBitrateLastUpdate = -1;
	
	public TranscoderWorkerVideoEncoder()
	{
	}
	
	/**
	 * Must run before setupEncoder. It caches session objects keyed by the destination name and,
	 * for encoded outputs only, registers the output frame size with the session so that
	 * setupEncoder can look up its index later.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo transcoderStreamDestinationVideo)
	{
    	// contextStr is set before super.init so that the base worker sees this destination's
    	// context string from the start.
    	contextStr = liveStreamTranscoder.getContextStr()+":"+transcoderStreamDestinationVideo.getDestination().getName();

    	super.init(liveStreamTranscoder);
		
    	// The property overrides the field default of false, so the debug dump is off unless
    	// configured.
    	debugWriteVideoEncodeOutput = liveStreamTranscoder.getProperties().getPropertyBoolean("transcoderDebugWriteVideoEncodeOutput", debugWriteVideoEncodeOutput);
		
		name = transcoderStreamDestinationVideo.getDestination().getName();
		
		// This replaces the field default of 150 with the session's setting.
		zeroLengthFrameMax = transcodingSession.getEncoderVideoZeroLengthFrameMax();
    	
		TranscoderStreamSource source = liveStreamTranscoder.getTranscodingStream().getSource();
		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = source.getVideo();
		
		sessionDestination = transcodingSession.getSessionDestination(name);
		sortSender = transcodingSession.getSortAdderWorker(name);
		
		// This lock is shared with the session video, so queueing, isWorkWaiting, the run loop and
		// setSourceVideoParams all serialize on it.
		lock = sessionVideo.getLock();
		this.transcoderStreamDestinationVideo = transcoderStreamDestinationVideo;
		
		isPassThrough = transcoderStreamDestinationVideo.isPassThrough();
		isDisable = transcoderStreamDestinationVideo.isDisable();
		
		// Pass-through and disabled outputs get no frame size, so frameSize stays null for them.
		// setupEncoder returns before it would use it.
		if (!isPassThrough && !isDisable)
		{
			// The rounding step depends on codec and implementation, and is passed into the frame
			// size so that the scaler produces dimensions this encoder accepts.
			int frameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(transcoderStreamDestinationVideo.getCodec(), transcoderStreamDestinationVideo.getImplementation());
			
			frameSize = new TranscoderVideoFrameSize(transcoderStreamDestinationVideo.getFrameSizeWidth(),
					transcoderStreamDestinationVideo.getFrameSizeHeight(),
					transcoderStreamDestinationVideo.getFrameSizeFitMode(),
					transcoderStreamDestinationVideo.getCrop(),
					transcoderStreamDestinationVideo.getSrcRect(),
					transcoderStreamDestinationVideo.getFourcc(),
					transcoderStreamDestinationVideo.getScaleMode(),
					frameSizeRound);
	
			// The session may merge equal sizes; the returned holder is kept on the destination so
			// the scaler and the encoder share one frame buffer index.
			TranscoderVideoFrameSizeHolder videoFrameSizeHolder = sessionVideo.addEncoderFrameSize(frameSize);
			transcoderStreamDestinationVideo.setFrameSizeHolder(videoFrameSizeHolder);
		}
		
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		
		// Converts the configured profile to the numeric type that videoEncoderSetDefaults
		// expects.
		videoEncoderType = TranscoderStreamUtils.videoProfileToId(transcoderStreamDestinationVideo.getProfile());
		
		codec = transcoderStreamDestinationVideo.getCodec();
		implementation = transcoderStreamDestinationVideo.getImplementation();
		
		destinationSkipFrameCount = transcoderStreamDestinationVideo.getSkipFrameCount();
		
		// Fetched once here and used in run for skip state, callbacks and codec info, so the
		// encode entry for this name must exist before init.
		sessionVideoEncode = this.sessionVideo.getEncode(name);
		
		isKeyFollow = transcoderStreamDestinationVideo.isKeyFrameIntervalFollowSource();
		// Only used when isKeyFollow is false; see the frame type choice in run.
		keyFrameInterval = transcoderStreamDestinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return isPassThrough;
	}
	
	/**
	 * Records the decoded source size and rate on the session under lock. setupEncoder later reads
	 * the frame rate, so this should be called before it.
	 */
	public void setSourceVideoParams(int sourceVideoWidth, int sourceVideoHeight, double sourceVideoFPS)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(sourceVideoWidth);
			sessionVideo.setDecoderHeight(sourceVideoHeight);
			sessionVideo.setDecoderFrameRate(sourceVideoFPS);
		}
	}
	
	/**
	 * Creates and configures the native encoder in a fixed order: add encoder, defaults, frame
	 * rate, bitrate, frame index, frame size, key frame follow, GPU id, optional parameters,
	 * apply, optional parameter logging, then initialize. Any failing step except the parameter
	 * set logs a warning and returns, which leaves the later steps undone; run also calls this
	 * again to recreate an encoder that has stopped producing output.
	 */
	public void setupEncoder()
	{
		long stat = 0;
		try
		{
			// These checks come first because frameSize is null for pass-through and disabled
			// outputs.
			if (transcoderStreamDestinationVideo.isPassThrough())
				return;
			
			if (transcoderStreamDestinationVideo.isDisable())
				return;
			
			// A missing holder means init did not register this size; without a frame index the
			// encoder cannot be bound to a scaler buffer.
			TranscoderVideoFrameSizeHolder actualFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			if (actualFrameSizeHolder == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Frame size missing: "+frameSize.toString());
				return;
			}
			
			frameSizeIndex = actualFrameSizeHolder.getFrameIndex();
			transcoderStreamDestinationVideo.setFrameSizeIndex(frameSizeIndex);
			
			int[] crop = transcoderStreamDestinationVideo.getCrop();
			int[] srcRect = transcoderStreamDestinationVideo.getSrcRect();
			
			// Example: a 30 fps source with a skip count of 2 gives 30 / 3 = 10 fps. A 30 fps
			// source with a skip count of 59 gives 0.5 fps, which the check below raises to 1.
			double frameRate = sessionVideo.getDecoderFrameRate();
			
			if (destinationSkipFrameCount > 0)
				frameRate = frameRate / (double)(destinationSkipFrameCount+1);

			// This also catches a rate of 0 when setSourceVideoParams was never called, so the
			// native encoder never receives a rate below 1.
			if (frameRate < 1.0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Frame rate: "+sessionVideo.getDecoderFrameRate()+" SkipCount: "+(destinationSkipFrameCount+1)+" Result: <1, setting to 1");
				frameRate = 1.0;
			}
				
			// Crop takes precedence over the source rectangle; only one of them is sent to the
			// native buffer.
			if (crop != null)
			{
				// Copies exactly four entries; a shorter array throws out of bounds, which the
				// outer catch logs.
				long l_crop[] = new long[4];
				for(int i=0; i<l_crop.length; i++)
					l_crop[i] = crop[i];
				nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, l_crop);
			}
			else if (srcRect != null)
			{
				long l_srcRect[] = new long[4];
				for(int i=0; i<l_srcRect.length; i++)
					l_srcRect[i] = srcRect[i];
				nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, l_srcRect);
			}

			// The current index, -1 on the first setup, goes in through the by-reference holder,
			// and the native call writes the index it assigns back into it.
			TranscoderLongByReference newEncoderIndex = new TranscoderLongByReference();
			newEncoderIndex.value = encoderIndex;
			stat = nativeSession.videoEncoderAdd(nativeObj, transcoderStreamDestinationVideo.getCodec(), transcoderStreamDestinationVideo.getCodecVersion(), transcoderStreamDestinationVideo.getImplementation(), newEncoderIndex);
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error creating encoder: "+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec()));
				return;
			}
			// The native log context map is keyed "2:" plus the encoder index, so native log lines
			// can be tied to this destination name.
			encoderIndex = newEncoderIndex.value;
			transcodingSession.addLogContextMap("2:"+encoderIndex, name);
			
			doNativeLogging();
			
			// Each native call is followed by doNativeLogging so that native messages are flushed
			// before the status check may return.
			stat = nativeSession.videoEncoderSetDefaults(nativeObj, encoderIndex, videoEncoderType, videoEncoderPAL);
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderSetDefaults["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
			
			stat = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderIndex, frameRate);
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderSetBitrate["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
			
			// This is the initial bitrate; later changes reach the encoder through
			// videoEncoderUpdateBitrate in run.
			stat = nativeSession.videoEncoderSetBitrate(nativeObj, encoderIndex, transcoderStreamDestinationVideo.getBitrate());
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderSetBitrate["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
			
			// The frame index binds the encoder to the scaler buffer that was registered for this
			// size. The actual width and height set next come from the same holder, so they can
			// differ from the configured size after rounding.
			stat = nativeSession.videoEncoderSetFrameIndex(nativeObj, encoderIndex, frameSizeIndex);
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderSetFrameSize["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
			
			stat = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderIndex, actualFrameSizeHolder.getActualWidth(), actualFrameSizeHolder.getActualHeight());
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderSetFrameSize["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
			
			// 1 lets the encoder follow the source key frames; 0 leaves key frame placement to the
			// frame type that run passes per frame.
			stat = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderIndex, transcoderStreamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1L : 0L);
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderSetKeyFrameFollow["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
			
			stat = nativeSession.videoEncoderSetGPUID(nativeObj, encoderIndex, transcoderStreamDestinationVideo.getGPUID());
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderInitialize["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
			
			// Free-form settings are resolved against the parameter tables for this codec and
			// implementation. A failure here is logged but setup goes on, so a bad parameter does
			// not block the encoder.
			Map<String, String> encodingParameters = transcoderStreamDestinationVideo.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, transcoderStreamDestinationVideo.getCodec(), transcoderStreamDestinationVideo.getImplementation());
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue parameterArray[] = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					
					stat = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderIndex, parameterArray);
					doNativeLogging();
					
					if (stat != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderSetParameterValues["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
					}
				}
			}
			
			// Apply always runs, even with no custom parameters, because it follows the defaults
			// and rate settings above.
			stat = nativeSession.videoEncoderApplyParameters(nativeObj, encoderIndex);
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderApplyParameters["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
				
			// Reads back every parameter the implementation exposes, so the logged values are
			// those the native encoder holds after apply.
			if (transcoderStreamDestinationVideo.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(transcoderStreamDestinationVideo.getCodec(), transcoderStreamDestinationVideo.getImplementation(), true);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue parameterArray[] = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					
					stat = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderIndex, parameterArray);
					doNativeLogging();
					
					if (stat != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderGetParameterValues["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
					}
					else
					{
						// Sorting by settingIndex makes the log list the settings in native order,
						// whatever order the list was built in; a duplicate index keeps only the
						// last holder.
						TreeMap<Integer, TranscoderNativeParameterHolder> sortedParameters = new TreeMap<Integer, TranscoderNativeParameterHolder>();
						for(int p=0; p<parameterArray.length; p++)
						{
							TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)parameterArray[p];
							sortedParameters.put(new Integer(parameterHolder.settingIndex), parameterHolder);
						}
					
						WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
						log.info("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Video encoding parameters");
						for(Integer key : sortedParameters.keySet())
						{
							TranscoderNativeParameterHolder parameterHolder = sortedParameters.get(key);
							log.info("# "+parameterHolder.dataTypeToString()+": "+parameterHolder.getDescription());
							log.info(parameterHolder.getGroupName()+"."+parameterHolder.getVariableName()+": "+parameterHolder.valueToString());
						}
					}
				}
			}
			
			// Initialize is the last native step; only when it succeeds does the code below record
			// the real encoder size and rate.
			stat = nativeSession.videoEncoderInitialize(nativeObj, encoderIndex);
			doNativeLogging();
			
			if (stat != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: Error videoEncoderInitialize["+FLVUtils.videoCodecToString(transcoderStreamDestinationVideo.getCodec())+"]: "+stat);
				return;
			}
	
			// Takes the session video lock, then the encode entry's own lock, so readers holding
			// either lock see width, height and rate change together.
			synchronized (lock)
			{
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(name);
				if (sessionVideoEncode != null)
				{
					synchronized (sessionVideoEncode.getLock())
					{
						sessionVideoEncode.setEncoderWidth((int)actualFrameSizeHolder.getActualWidth());
						sessionVideoEncode.setEncoderHeight((int)actualFrameSizeHolder.getActualHeight());
						sessionVideoEncode.setEncoderFrameRate(frameRate);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions log only the last native status; the finally block below still runs.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn("TranscoderWorkerVideoEncoder.setupEncoder["+getContextStr()+"]: "+stat);
		}
		finally
		{
			// setup is reported as done on every path, including failures
			sessionVideoEncode.setSetup(true);
			liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
		}
	}

	/**
	 * Builds one JSON-style log line for encoder start. If codec info is missing, only name and
	 * bitrate are written.
	 */
	private void logEncoderStart()
	{
		MediaCodecInfoVideo videoCodecInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("{");
		sbuf.append("\"name\":\"" + name + "\", ");
		sbuf.append("\"bitrate\":" + transcoderStreamDestinationVideo.getBitrate());
		if (videoCodecInfo != null)
		{
			sbuf.append(", ");
			sbuf.append("\"codec\":\"" + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + "\", ");
			// Profile and level are turned into names for codec ids 7 and 12 only; other codecs
			// log the raw numbers.
			sbuf.append("\"profile\":\"" + (videoCodecInfo.getCodecId() == 7 || videoCodecInfo.getCodecId() == 12 ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : videoCodecInfo.getVideoProfile() + "") + "\", ");
			sbuf.append("\"level\":\"" + (videoCodecInfo.getCodecId() == 7 || videoCodecInfo.getCodecId() == 12 ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : videoCodecInfo.getVideoLevel() + "") + "\", ");
			sbuf.append("\"frameSize\":\"" + videoCodecInfo.getVideoWidth() + "x" + videoCodecInfo.getVideoHeight() + "\", ");
			sbuf.append("\"displaySize\":\"" + videoCodecInfo.getDisplayWidth() + "x" + videoCodecInfo.getDisplayHeight() + "\", ");
			sbuf.append("\"frameRate\":" + videoCodecInfo.getFrameRate());
		}
		sbuf.append("}");
		
		// The start line is written only when getAndSetLogStop returns false.
		if(!transcoderStreamDestinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sbuf.toString(), null, "transcoder", "encoder-video-start", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Pass-through packets share the frame queue, so they keep their order relative to encoded
	 * frames from the same worker.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			framesWaiting.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}

	/**
	 * Queues the frame and starts the worker if needed under one lock, so a frame can't be added
	 * between the check and the start.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderFrame)
	{
		synchronized(lock)
		{
			framesWaiting.add(new TranscoderEncodeFrameHolder(encoderFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Left empty: no preprocessing happens before frames are queued.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame encoderFrame)
	{
	}
	
	/**
	 * An inactive worker reports no work even when frames are still queued, so those frames are
	 * not picked up.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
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
	 * Finds the source frame info for the same absolute timecode and returns a clone of its extra
	 * data, so every outgoing packet gets its own map; it returns null when there is no frame info
	 * or no extra data.
	 */
	private Map<String, IAMFPacketExtraData> getExtraData(long absTimecode)
	{
		Map<String, IAMFPacketExtraData> extraData = null;
		
		TranscoderVideoFrameInfo videoFrameInfo = sourceVideo.getFrameInfo(absTimecode);
		if (videoFrameInfo != null)
		{
			extraData = videoFrameInfo.getExtraData();
			if (extraData != null)
				extraData = AMFPacket.extraDataClone(extraData);
		}
		return extraData;
	}
	
	/**
	 * Sends one encoded H.264 frame as a five-byte tag header followed by the payload. It
	 * optionally writes a debug dump and copies source caption SEI into the frame first, and
	 * returns false only for an empty packet or an exception outside the inner send block.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder frameHolder, TranscoderPacket transcoderPacket)
	{
		boolean sendOK = false;
		
		try
		{		
			if (transcoderPacket.buffer != null && transcoderPacket.len > 0)
			{			
				
				// The dump parses the output as NAL units with 4-byte length prefixes, ensures
				// there is an access unit delimiter, and appends the units in start-code form to a
				// file named after the published stream.
				if (debugWriteVideoEncodeOutput)
				{
					int nal_size = 4;
					boolean hasAUD = false;
	
					List<byte[]> nalUnits = new ArrayList<byte[]>();
					int i = 0;
					// Example: the prefix 00 00 00 05 reads a size of 5, copies the next 5 bytes
					// and moves i on by 9. A unit that claims more bytes than remain ends the
					// scan.
					while(i+nal_size <= transcoderPacket.len)
					{
						int size = BufferUtils.byteArrayToInt(transcoderPacket.buffer, i, nal_size);
						i+=nal_size;
						
						if (i+size > transcoderPacket.len)
							break;
						
						if ((transcoderPacket.buffer[i] & 0x1F) == 9)
							hasAUD = true;
							
						byte[] nalUnit = new byte[size];
						System.arraycopy(transcoderPacket.buffer, i, nalUnit, 0, size);
						nalUnits.add(nalUnit);
						
						i += size;
					}
					
					// A two-byte delimiter unit is placed first when none was found. Its second
					// byte is 0x10 for frame type 1, 0x50 for type 3 and 0x30 for all others.
					if (!hasAUD)
					{
						byte[] nalUnit = new byte[2];
						nalUnit[0] = (byte)0x09;
						if (transcoderPacket.frameType == 1)
							nalUnit[1] = (byte)0x10;
						else if (transcoderPacket.frameType == 3)
							nalUnit[1] = (byte)0x50;
						else
							nalUnit[1] = (byte)0x30;
						
						nalUnits.add(0, nalUnit);
					}
					
					
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{
						try
						{
							IMediaStream stream = publisher.getStream();
							stream.getStreams().getAppInstance();
							// Output goes to <server home>/debugoutput/<stream name>.h264.
							String rootDirectory = Bootstrap.getServerHome(2);
							
							String debugOutputFolder = rootDirectory + "/" + "debugoutput";
							
							File f = new File(debugOutputFolder);						
							File file = new File(debugOutputFolder+"/" + stream.getName()+".h264");
							
							// Only the first write creates the folder and deletes an old file;
							// later frames append.
							if (debugWriteVideoEncodeOutputIsFirst)
							{
								if (!f.exists())
									f.mkdirs();
								if (file.exists())
									file.delete();
								debugWriteVideoEncodeOutputIsFirst = false;
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.info("TranscoderWorkerVideoEncoder.sendH264Frame["+getContextStr()+"][debugWrite] Writing debug output file: "+file.getAbsolutePath());
							}
							
							try (RandomAccessFile writer = new RandomAccessFile(file, "rw"))
							{
								// Seeking to the current length turns the read-write open into an
								// append.
								writer.seek(file.length());
							
								// Each unit is written after a four-byte 00 00 00 01 start code.
								byte[] nal_start = new byte[4];
								nal_start[3] = 1;
								for(byte[] nalUnit : nalUnits)
								{
									writer.write(nal_start);
									writer.write(nalUnit);
								}
							}
						}
						catch(Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.error("TranscoderWorkerVideoEncoder.sendH264Frame["+getContextStr()+"][debugWrite] ", e);
						}
					}					
				}
				
				
				
				// The composition offset is read before any caption rewrite; only the buffer and
				// length are changed by the SEI injection.
				long frameTimecodeOffset = transcoderPacket.timecodeOffset;

				if (transcoderStreamDestinationVideo.isCopyCEA608CaptionsFromSourceStream())
				{
					// With skipping on, encoded frames no longer line up one-to-one with source
					// frames, so captions are not copied at all.
					if (destinationSkipFrameCount > 0)
					{
						if (reportCEA608Skip)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.warn("TranscoderWorkerVideoEncoder.sendH264CodecConfig["+getContextStr()+"][send]: Skip count is greater than zero. CEA608 captions will not be copied from the source stream.");
							reportCEA608Skip = false;
						}
					}
					else
					{
						// Looks up the source frame by the same absolute timecode, timecode plus
						// offset, that getExtraData uses.
						TranscoderVideoFrameInfo videoFrameInfo = sourceVideo.getFrameInfo(transcoderPacket.timecode + transcoderPacket.timecodeOffset);
						if (videoFrameInfo != null)
						{
							List<IPacketFragment> seiNALUnits = videoFrameInfo.getSEINALUnits();
							if (seiNALUnits != null)
							{
								// Takes the first caption message found, scanning SEI units in
								// order and messages within each unit in order.
								H264SEIMessage foundSeiMessage = null;
								for(IPacketFragment seiNALUnit : seiNALUnits)
								{
									int codecType = 0;
									
									boolean isMessageFound = false;
					
									H264SEIMessages sourceSEIMessages = new H264SEIMessages();
									
									H264SEIMessages.extractSEIMessagesFromSEIUnit(sourceSEIMessages, codecType, seiNALUnit.getBuffer(), seiNALUnit.getOffset(), seiNALUnit.getLen());
				
									// An SEI unit that holds no messages is skipped; caption SEI
									// may be in a later unit.
									if (sourceSEIMessages.isEmpty())
										continue;
				
									int messageCount = sourceSEIMessages.getMessageCount();
									for(int m=0; m<messageCount; m++)
									{
										H264SEIMessage seiMessage = sourceSEIMessages.getMessage(m);
										// payload type 4: user data registered by ITU-T T.35 (caption data)
										if (seiMessage.getPayloadType() == 4)
										{
											isMessageFound = true;
											foundSeiMessage = seiMessage;
											break;
										}
									}
									
									if (isMessageFound)
										break;
								}
								
								// Replaces at most one caption message in the encoder's own SEI
								// with the source message and rebuilds the frame. When the frame
								// has no SEI, a new message set is created to hold it.
								if (foundSeiMessage != null)
								{
									// h264NALUnitLen must match the encoder output;
									// sendH264CodecConfig sets it from the codec config, which run
									// always sends before the first frame.
									H264SEIMessages encoderSEIMessages = H264SEIMessages.extractSEIMessages(transcoderPacket.buffer, 0, (int)transcoderPacket.len, h264NALUnitLen);
									if (encoderSEIMessages != null)
									{
										int messageCount = encoderSEIMessages.getMessageCount();
										for(int m=0; m<messageCount; m++)
										{
											H264SEIMessage seiMessage = encoderSEIMessages.getMessage(m);
											if (seiMessage.getPayloadType() == 4)
											{
												// Only the first caption message is removed, and the
												// loop stops there because removal shifts the later
												// indices.
												encoderSEIMessages.removeMessage(m);
												break;
											}
										}
									}
									else
										encoderSEIMessages = new H264SEIMessages();
				
									foundSeiMessage.setSEIUnitID(-1);
									encoderSEIMessages.addMessage(foundSeiMessage);
									encoderSEIMessages.setModified(true);
									
									// The rebuilt buffer replaces the packet's buffer, and len is
									// reset so that the header and send below use the new size.
									transcoderPacket.buffer = encoderSEIMessages.injectSEIMessages(transcoderPacket.buffer, 0, (int)transcoderPacket.len, h264NALUnitLen).toByteArray(true);
									transcoderPacket.len = transcoderPacket.buffer.length;
								}
							}
						}
					}
				}
				
				// Five-byte FLV video header: the codec in the low four bits and the frame type in
				// the high four bits of byte 0, 1 in byte 1 for coded frame data, then the
				// composition offset as 24 bits, big-endian.
				byte[] headerBytes = new byte[5];
				// Example: codec 7 with frame type 1 gives 7 + 16 = 0x17, and frame type 2 gives
				// 0x27.
				headerBytes[0] = (byte)(this.codec + (transcoderPacket.frameType << 4));
				headerBytes[1] = 0x01;
				// Example: an offset of 40 ms gives bytes 00 00 28. Offsets above 24 bits lose
				// their high bits.
				headerBytes[2] = (byte)((frameTimecodeOffset >> 16) & 0xff);
				headerBytes[3] = (byte)((frameTimecodeOffset >> 8) & 0xff);
				headerBytes[4] = (byte)((frameTimecodeOffset >> 0) & 0xff);
				
				try
				{
					long absTimecode = transcoderPacket.timecode + transcoderPacket.timecodeOffset;
					Map<String, IAMFPacketExtraData> extraData = getExtraData(absTimecode);
					
					// With a sorter the header and payload are queued as fragments for ordered
					// delivery under this name. Without one, they are written straight to the
					// publisher under the destination lock.
					TranscoderPacketSorterSession sorterWorker = transcodingSession.getPacketSorter();
					if (sorterWorker != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, extraData);
						packetSorterHolder.addFragment(headerBytes, 0, headerBytes.length);
						packetSorterHolder.addFragment(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
						sorterWorker.addVideoPacket(name, packetSorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The size given to startVideoData must equal the sum of the
								// following addVideoDataInc lengths, here header plus payload.
								publisher.startVideoData((int)(headerBytes.length + transcoderPacket.len), transcoderPacket.timecode, extraData);
								publisher.addVideoDataInc(headerBytes, 0, headerBytes.length);
								publisher.addVideoDataInc(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error("TranscoderWorkerVideoEncoder.sendH264CodecConfig["+getContextStr()+"][send] ", e);
				}
				
				// Reached even when the inner send threw, because that error is logged in the
				// inner catch.
				sendOK = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error("TranscoderWorkerVideoEncoder.sendH264Frame["+getContextStr()+"] ", e);
		}
		
		return sendOK;
	}
	
	
	
	/**
	 * Same framing and delivery as sendH264Frame, with no caption copy or debug dump.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder frameHolder, TranscoderPacket transcoderPacket)
	{
		boolean sendOK = false;
		
		try
		{		
			if (transcoderPacket.buffer != null && transcoderPacket.len > 0)
			{			
				long frameTimecodeOffset = transcoderPacket.timecodeOffset;
				
				byte[] headerBytes = new byte[5];
				headerBytes[0] = (byte)(this.codec + (transcoderPacket.frameType << 4));
				headerBytes[1] = 0x01;
				headerBytes[2] = (byte)((frameTimecodeOffset >> 16) & 0xff);
				headerBytes[3] = (byte)((frameTimecodeOffset >> 8) & 0xff);
				headerBytes[4] = (byte)((frameTimecodeOffset >> 0) & 0xff);
				
				try
				{
					long absTimecode = transcoderPacket.timecode + transcoderPacket.timecodeOffset;
					Map<String, IAMFPacketExtraData> extraData = getExtraData(absTimecode);
					
					TranscoderPacketSorterSession sorterWorker = transcodingSession.getPacketSorter();
					if (sorterWorker != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, extraData);
						packetSorterHolder.addFragment(headerBytes, 0, headerBytes.length);
						packetSorterHolder.addFragment(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
						sorterWorker.addVideoPacket(name, packetSorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(headerBytes.length + transcoderPacket.len), transcoderPacket.timecode, extraData);
								publisher.addVideoDataInc(headerBytes, 0, headerBytes.length);
								publisher.addVideoDataInc(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error("TranscoderWorkerVideoEncoder.sendH265Frame["+getContextStr()+"][send] ", e);
				}
				
				sendOK = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error("TranscoderWorkerVideoEncoder.sendH265Frame["+getContextStr()+"] ", e);
		}
		
		return sendOK;
	}
	
	/**
	 * VP8 output uses the same five-byte header layout, but the composition offset is always zero;
	 * the packet's offset is used only to look up extra data.
	 */
	public boolean sendVP8Frame(TranscoderPacket transcoderPacket)
	{
		boolean sendOK = false;
		
		try
		{		
			if (transcoderPacket.buffer != null && transcoderPacket.len > 0)
			{
				byte[] headerBytes = new byte[5];
				headerBytes[0] = (byte)(this.codec + (transcoderPacket.frameType << 4));
				headerBytes[1] = 0x01;
				headerBytes[2] = 0;
				headerBytes[3] = 0;
				headerBytes[4] = 0;
				
				try
				{
					long absTimecode = transcoderPacket.timecode + transcoderPacket.timecodeOffset;
					Map<String, IAMFPacketExtraData> extraData = getExtraData(absTimecode);
					
					TranscoderPacketSorterSession sorterWorker = transcodingSession.getPacketSorter();
					if (sorterWorker != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, extraData);
						packetSorterHolder.addFragment(headerBytes, 0, headerBytes.length);
						packetSorterHolder.addFragment(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
						sorterWorker.addVideoPacket(name, packetSorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(transcoderPacket.len + headerBytes.length), transcoderPacket.timecode, extraData);
								publisher.addVideoDataInc(headerBytes, 0, headerBytes.length);
								publisher.addVideoDataInc(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error("TranscoderWorkerVideoEncoder.sendVP8Frame["+getContextStr()+"][send] ", e);
				}
				
				sendOK = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error("TranscoderWorkerVideoEncoder.sendVP8Frame["+getContextStr()+"] ", e);
		}
		
		return sendOK;
	}
	
	/**
	 * H.263 output gets a single header byte, codec plus frame type, with no packet type or
	 * offset.
	 */
	public boolean sendH263Frame(TranscoderPacket transcoderPacket)
	{
		boolean sendOK = false;
		
		try
		{		
			if (transcoderPacket.buffer != null && transcoderPacket.len > 0)
			{
				byte[] headerBytes = new byte[1];
				headerBytes[0] = (byte)(this.codec + (transcoderPacket.frameType << 4));
				
				try
				{
					long absTimecode = transcoderPacket.timecode + transcoderPacket.timecodeOffset;
					Map<String, IAMFPacketExtraData> extraData = getExtraData(absTimecode);

					TranscoderPacketSorterSession sorterWorker = transcodingSession.getPacketSorter();
					if (sorterWorker != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, extraData);
						packetSorterHolder.addFragment(headerBytes, 0, headerBytes.length);
						packetSorterHolder.addFragment(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
						sorterWorker.addVideoPacket(name, packetSorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(transcoderPacket.len + headerBytes.length), transcoderPacket.timecode, extraData);
								publisher.addVideoDataInc(headerBytes, 0, headerBytes.length);
								publisher.addVideoDataInc(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error("TranscoderWorkerVideoEncoder.sendH263Frame["+getContextStr()+"][send] ", e);
				}
				
				sendOK = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error("TranscoderWorkerVideoEncoder.sendH263Frame["+getContextStr()+"] ", e);
		}
		
		return sendOK;
	}
	
	/**
	 * Forwards an untouched source packet, whose data already carries its own tag header. The
	 * extra data lookup adds the packet's composition offset to match the timecodes used for
	 * encoded frames.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean sendOK = false;
		
		try
		{
			Map<String, IAMFPacketExtraData> extraData = getExtraData(amfPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(amfPacket));
			
			TranscoderPacketSorterSession sorterWorker = transcodingSession.getPacketSorter();
			if (sorterWorker != null)
			{
				// Sorting and publishing use the absolute timecode without the offset, as the
				// encoded-frame paths use packet.timecode.
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, amfPacket.getAbsTimecode(), extraData);
				packetSorterHolder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				sorterWorker.addVideoPacket(name, packetSorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
					}
				}
			}
			sendOK = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error("TranscoderWorkerAudioEncoder.sendPassThroughPacket["+getContextStr()+"] ", e);
		}
		
		return sendOK;
	}
	
	/**
	 * Nothing is sent and true is returned, so run clears the config flag at once and H.263 frames
	 * go out with no config packet.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket transcoderPacket)
	{
		return true;
	}

	/**
	 * Builds codec info from the actual output size and the skip-adjusted frame rate rather than
	 * parsing the frame. It publishes that info, then sends a track-config packet built by
	 * WebMUtils.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean sendOK = false;
		try
		{
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();

			// Display size is set equal to the coded size taken from the frame size holder.
			TranscoderVideoFrameSizeHolder actualFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			int codecId = 8;
			int codecVersion = transcoderStreamDestinationVideo.getCodecVersion();

			videoCodecInfo.setCodecId(codecId);
			videoCodecInfo.setVideoWidth((int) actualFrameSizeHolder.getActualWidth());
			videoCodecInfo.setVideoHeight((int) actualFrameSizeHolder.getActualHeight());
			videoCodecInfo.setDisplayWidth((int) actualFrameSizeHolder.getActualWidth());
			videoCodecInfo.setDisplayHeight((int) actualFrameSizeHolder.getActualHeight());
			videoCodecInfo.setCodecVersion(codecVersion);
			
			// Same rate as in setupEncoder but without the clamp to 1; a rate of 0 or less leaves
			// the codec info rate unset.
			double frameRate = sessionVideo.getDecoderFrameRate();
			if (destinationSkipFrameCount > 0)
				frameRate = frameRate / (double) (destinationSkipFrameCount + 1);
			if (frameRate > 0)
				videoCodecInfo.setFrameRate(frameRate);

			sessionVideoEncode.setCodecInfo(videoCodecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(transcoderPacket.timecode, videoCodecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
			
			logEncoderStart();

			byte videoCodecConfig[] = WebMUtils.videoCodecConfigToWebMTrack(codecId, videoCodecInfo, 0, 5);

			// header
			videoCodecConfig[0] = 0x18;
			// Byte 0 is 0x18, 0x10 plus codec value 8, marking a key frame as the other config
			// headers do. The remaining header bytes are zero, so the packet type is codec config
			// with no offset.
			videoCodecConfig[1] = 0;
			videoCodecConfig[2] = 0;
			videoCodecConfig[3] = 0;
			videoCodecConfig[4] = 0;

			try
			{
				long absTimecode = transcoderPacket.timecode + transcoderPacket.timecodeOffset;
				Map<String, IAMFPacketExtraData> extraData = getExtraData(absTimecode);
				
				TranscoderPacketSorterSession sorterWorker = transcodingSession.getPacketSorter();
				if (sorterWorker != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, extraData);
					packetSorterHolder.addFragment(videoCodecConfig, 0, videoCodecConfig.length);
					sorterWorker.addVideoPacket(name, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(videoCodecConfig.length, transcoderPacket.timecode, extraData);
							publisher.addVideoDataInc(videoCodecConfig, 0, videoCodecConfig.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error("TranscoderWorkerVideoEncoder.sendH264CodecConfig["+getContextStr()+"][send] ", e);
			}

			sendOK = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error("TranscoderWorkerVideoEncoder.sendVP8CodecConfig["+getContextStr()+"] ", e);
		}
		return sendOK;
	}

	/**
	 * Pulls the parameter sets from an encoded frame, builds an AVCC record and decodes it back to
	 * fill codec info. It returns false when the packet is empty or any step yields null, and in
	 * that case run keeps the config flag set.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean sendOK = false;
		try
		{
			if (transcoderPacket.buffer != null && transcoderPacket.len > 0)
			{
				RTPPacketCodecConfigInfo videoCodecConfig = H264Utils.extractCodecConfigFromFrame(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
				if (videoCodecConfig != null)
				{
					byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(videoCodecConfig);
					if (codecConfig != null)
					{
						// Decoding the AVCC just built yields profile, level, sizes and frame rate
						// as the encoder actually produced them, not as configured.
						H264CodecConfigInfo videoCodecInfo = H264Utils.decodeAVCC(codecConfig,	0);
						if (videoCodecInfo != null)
						{
							MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
							mediaCodecInfoVideo.setCodecId(7);
							mediaCodecInfoVideo.setVideoLevel(videoCodecInfo.levelIDC);
							mediaCodecInfoVideo.setVideoProfile(videoCodecInfo.profileIDC);
							mediaCodecInfoVideo.setVideoWidth(videoCodecInfo.width);
							mediaCodecInfoVideo.setVideoHeight(videoCodecInfo.height);
							mediaCodecInfoVideo.setDisplayWidth(videoCodecInfo.displayWidth);
							mediaCodecInfoVideo.setDisplayHeight(videoCodecInfo.displayHeight);
							mediaCodecInfoVideo.setFrameRate(videoCodecInfo.frameRate);
							mediaCodecInfoVideo.setCodecConfig(codecConfig);
							
							// Later SEI parsing in sendH264Frame depends on this prefix length.
							h264NALUnitLen = videoCodecInfo.getNALUnitLen();

							sessionVideoEncode.setCodecInfo(mediaCodecInfoVideo);
							sessionDestination.updateEncodeCodecInfoVideo(transcoderPacket.timecode, mediaCodecInfoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, mediaCodecInfoVideo);
							
							logEncoderStart();


							// A config packet has no composition offset, so header bytes 2 to 4
							// are zero.
							long frameTimecodeOffset = 0;

							// header bytes
							byte[] headerBytes = new byte[5];
							headerBytes[0] = (byte)(this.codec + 0x10); 						// keyframe
							headerBytes[1] = 0x00; 														// codec config
							headerBytes[2] = (byte)((frameTimecodeOffset >> 16) & 0xff);
							headerBytes[3] = (byte)((frameTimecodeOffset >> 8) & 0xff);
							headerBytes[4] = (byte)((frameTimecodeOffset >> 0) & 0xff);

							try
							{
								// The config packet takes the frame's timecode, so it is published
								// just before the frame it was taken from.
								long absTimecode = transcoderPacket.timecode + transcoderPacket.timecodeOffset;
								Map<String, IAMFPacketExtraData> extraData = getExtraData(absTimecode);
								
								TranscoderPacketSorterSession sorterWorker = transcodingSession.getPacketSorter();
								if (sorterWorker != null)
								{
									TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, extraData);
									packetSorterHolder.addFragment(headerBytes, 0, headerBytes.length);
									packetSorterHolder.addFragment(codecConfig, 0, codecConfig.length);
									sorterWorker.addVideoPacket(name, packetSorterHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(headerBytes.length + codecConfig.length, transcoderPacket.timecode, extraData);
											publisher.addVideoDataInc(headerBytes, 0, headerBytes.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.error("TranscoderWorkerVideoEncoder.sendH264CodecConfig["+getContextStr()+"][send] ", e);
							}
							
							sendOK = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error("TranscoderWorkerVideoEncoder.sendH264CodecConfig["+getContextStr()+"] ", e);
		}
		
		return sendOK;
	}
	
	/**
	 * H.265 counterpart of sendH264CodecConfig, building an HVCC record and codec id 12.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean sendOK = false;
		try
		{
			if (transcoderPacket.buffer != null && transcoderPacket.len > 0)
			{
				RTPPacketCodecConfigInfo videoCodecConfig = H265Utils.extractCodecConfigFromFrame(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
				if (videoCodecConfig != null)
				{
					byte[] codecConfig = H265Utils.codecConfigInfoToHVCC(videoCodecConfig);
					if (codecConfig != null)
					{
						H265CodecConfigInfo videoCodecInfo = H265Utils.decodeHVCC(codecConfig,	0);
						if (videoCodecInfo != null)
						{
							MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
							mediaCodecInfoVideo.setCodecId(12);
							mediaCodecInfoVideo.setVideoLevel(videoCodecInfo.getLevel());
							mediaCodecInfoVideo.setVideoProfile(videoCodecInfo.getProfile());
							mediaCodecInfoVideo.setVideoWidth(videoCodecInfo.getFrameWidth());
							mediaCodecInfoVideo.setVideoHeight(videoCodecInfo.getFrameHeight());
							mediaCodecInfoVideo.setDisplayWidth(videoCodecInfo.getDisplayWidth());
							mediaCodecInfoVideo.setDisplayHeight(videoCodecInfo.getDisplayHeight());
							mediaCodecInfoVideo.setFrameRate(videoCodecInfo.getFrameRate());
							mediaCodecInfoVideo.setCodecConfig(codecConfig);
							
							// The shared prefix length field is updated here as well, though only
							// the H.264 frame path reads it.
							h264NALUnitLen = videoCodecInfo.getNALUnitLen();

							sessionVideoEncode.setCodecInfo(mediaCodecInfoVideo);
							sessionDestination.updateEncodeCodecInfoVideo(transcoderPacket.timecode, mediaCodecInfoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, mediaCodecInfoVideo);

							logEncoderStart();

							long frameTimecodeOffset = 0;

							// header bytes
							byte[] headerBytes = new byte[5];
							headerBytes[0] = (byte)(this.codec + 0x10); 						// keyframe
							headerBytes[1] = 0x00; 														// codec config
							headerBytes[2] = (byte)((frameTimecodeOffset >> 16) & 0xff);
							headerBytes[3] = (byte)((frameTimecodeOffset >> 8) & 0xff);
							headerBytes[4] = (byte)((frameTimecodeOffset >> 0) & 0xff);

							try
							{
								long absTimecode = transcoderPacket.timecode + transcoderPacket.timecodeOffset;
								Map<String, IAMFPacketExtraData> extraData = getExtraData(absTimecode);
								
								TranscoderPacketSorterSession sorterWorker = transcodingSession.getPacketSorter();
								if (sorterWorker != null)
								{
									TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, extraData);
									packetSorterHolder.addFragment(headerBytes, 0, headerBytes.length);
									packetSorterHolder.addFragment(codecConfig, 0, codecConfig.length);
									sorterWorker.addVideoPacket(name, packetSorterHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(headerBytes.length + codecConfig.length, transcoderPacket.timecode, extraData);
											publisher.addVideoDataInc(headerBytes, 0, headerBytes.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.error("TranscoderWorkerVideoEncoder.sendH265CodecConfig["+getContextStr()+"][send] ", e);
							}
							
							sendOK = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error("TranscoderWorkerVideoEncoder.sendH265CodecConfig["+getContextStr()+"] ", e);
		}
		
		return sendOK;
	}
	
	/**
	 * Sets the codec id on the published stream. run calls it each time a codec config still needs
	 * sending, before the config itself.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				IMediaStream stream = publisher.getStream();
				stream.setPublishVideoCodecId(codecId);
			}
		}
	}

	/**
	 * Worker loop. Each pass removes one queued item under lock, then handles it outside the lock:
	 * an encoder frame is skipped or encoded and its output sent, and a pass-through packet is
	 * forwarded.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder nextFrame = null;
				
				boolean doStop = false;
				synchronized(lock)
				{
					// The loop ends when the worker goes inactive, the queue empties, or more than
					// maxCycleCount items were handled in this run, which bounds how long one run
					// can hold the thread.
					if (!active || cycleCount > maxCycleCount)
						doStop = true;
					else if (framesWaiting.size() > 0)
					{
						nextFrame = framesWaiting.remove(0);
						cycleCount++;
					}
					else
						doStop = true;
					
					// isRunning is cleared before runIfNeeded, and both happen under the lock that
					// producers hold when they queue work.
					if (doStop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// A holder carries either an encoder frame or a pass-through packet; each is
				// checked separately below.
				if (nextFrame.encoderNextFrame != null)
				{
					boolean doEncode = true;
					
					synchronized(lock)
					{		
						// The destination skip count and the encode session's runtime skip count
						// add up. framesSkipped is read and written back to the encode session
						// under lock.
						int skipCount = destinationSkipFrameCount + sessionVideoEncode.getSkipFrameCount();
						int framesSkipped = sessionVideoEncode.getFramesSkipped();
						
						// In key-frame-only mode only frame type 1 is encoded and the skip counter
						// is reset.
						if (sessionVideoEncode.isKeyFramesOnly())
						{
							doEncode = nextFrame.encoderNextFrame.frameType == 1;
							framesSkipped = 0;
						}
						else if (skipCount > 0)
						{
							// Example with skipCount 2 and framesSkipped 0: frame one is skipped
							// (1), frame two is skipped (2), frame three is encoded (reset to 0).
							// A source key frame with isKeyFollow is always encoded and resets the
							// count.
							if (isKeyFollow && nextFrame.encoderNextFrame.frameType == 1)
								framesSkipped = 0;
							else if (framesSkipped >= skipCount)
								framesSkipped = 0;
							else
							{
								framesSkipped++;
								doEncode = false;
							}
						}
						else
							framesSkipped = 0;
						
						// A disabled output still goes through the skip bookkeeping but never
						// encodes.
						if (isDisable)
							doEncode = false;
								
						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}					
					
					if (doEncode)
					{
						try {
							// Recreation waits for a key frame so the new encoder starts on one;
							// the counter resets first so a failed setup is not retried on the
							// very next frame.
							if(zeroLengthFrameMax > 0 && zeroLengthFrameCount > zeroLengthFrameMax && nextFrame.encoderNextFrame.frameType == 1)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
								logger.warn("TranscoderWorkerVideoEncoder.run[videoEncoderGetEncodedFrames]["+name+"]: Video encoder is stuck, recreating.");
								zeroLengthFrameCount = 0;
								setupEncoder();
							}
							
							List<TranscoderPacket> toSend = new ArrayList<TranscoderPacket>();
							
							long encoderFrameNumber = incFrameCount();
							
							long frameType = 0;
							// Frame type 0 leaves the choice to the encoder. Otherwise a frame
							// number that is a multiple of keyFrameInterval is forced to key frame
							// type 1 and every other frame to type 2; with 60, frame numbers 60
							// and 120 are key frames.
							if (!isKeyFollow)
								frameType = (encoderFrameNumber % keyFrameInterval) == 0 ? 1L : 2L;
							
							TranscoderVideoEncodeFrameContext videoEncodeFrameContext = new TranscoderVideoEncodeFrameContext(nextFrame, encoderFrameNumber, frameType, frameSizeIndex, encoderIndex);
							// Listeners may change the context before encoding; the frame type
							// passed to the native call is read back from the context, not from
							// the local variable.
							sessionVideoEncode.notifyOnBeforeEncodeFrame(transcoderStreamDestinationVideo, videoEncodeFrameContext);
								
							long stat = 0;
							
							int bitrateUpdate = transcoderStreamDestinationVideo.getBitrateUpdate();
							// A new bitrate is pushed only when it is positive and differs from
							// the last one applied; 0 means no update.
							if (bitrateUpdate > 0 && bitrateUpdate != videoBitrateLastUpdate)
							{
								nativeSession.videoEncoderUpdateBitrate(nativeObj, encoderIndex, bitrateUpdate);
								videoBitrateLastUpdate = bitrateUpdate;
							}
								
							// The frame counter is reduced modulo the session's total encoder
							// frames to pick a buffer slot; with 8 slots, frame 19 uses slot 3.
							stat = nativeSession.videoEncoderAddFrame(nativeObj, encoderIndex, nextFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, videoEncodeFrameContext.getFrameType());
							if (stat != 0)
							{
								if (showEncodeError)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
									logger.warn("TranscoderWorkerVideoEncoder.run[videoEncoderAddFrame]["+name+"]: "+stat);
								}
								showEncodeError = false;
							}
							else
								showEncodeError = true;
								
							// Output packets are collected into toSend. A call can return none,
							// for example while the encoder is still filling its pipeline, which
							// the zero-length counter below tracks.
							stat = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderIndex, toSend);
							if (stat != 0)
							{
								if (showGetFrameError)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
									logger.warn("TranscoderWorkerVideoEncoder.run[videoEncoderGetEncodedFrames]["+name+"]: "+stat);
								}
								
								showGetFrameError = false;
							}
							else
								showGetFrameError = true;
							
							doNativeLogging();

							// Pending frame grabs copy the same scaler buffer slot that was just
							// encoded. Each copy runs on the virtual host's handler pool, so
							// encoding does not wait for it.
							if (transcoderStreamDestinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabHolderList = transcoderStreamDestinationVideo.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabHolderList)
								{
									TranscoderNativeVideoFrame decodedVideoFrame = new TranscoderNativeVideoFrame();
									decodedVideoFrame.setWidth(frameGrabHolder.width);
									decodedVideoFrame.setHeight(frameGrabHolder.height);
									
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, nextFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, decodedVideoFrame);

									if (decodedVideoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, decodedVideoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							
							sessionVideoEncode.notifyOnAfterEncodeFrame(transcoderStreamDestinationVideo, videoEncodeFrameContext);
							
							// Counts back-to-back encode calls that produced no packets; any
							// output resets it. The recreation check above reads this count.
							if (toSend.size() <= 0)
								zeroLengthFrameCount++;
							else
								zeroLengthFrameCount = 0;
								
							for(TranscoderPacket packet : toSend)
							{
								// send codec config first
								boolean needToSendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								
								if (needToSendCodecConfig)
								{
									setPublishCodec(codec);
									
									// Codec values 8, 9, 7 and 12 go to the VP8, H.263, H.264 and
									// H.265 config senders; any other codec clears the flag with
									// no config sent.
									switch(this.codec)
									{
										case 8:
											if (sendVP8CodecConfig(packet))
												needToSendCodecConfig = false;
											break;
										case 9:
											if (sendH263CodecConfig(packet))
												needToSendCodecConfig = false;
											break;
										case 7:
											if (sendH264CodecConfig(packet))
												needToSendCodecConfig = false;
											break;
										case 12:
											if (sendH265CodecConfig(packet))
												needToSendCodecConfig = false;
											break;
										default:
											needToSendCodecConfig = false;
											break;
									}
									sessionDestination.setSendPublisherCodecConfigVideo(needToSendCodecConfig);
								}
									
								if (!needToSendCodecConfig)
								{
									// Timecodes are recorded before sending, so they move forward
									// even if the send itself fails.
									lastFrameTimecode.set(packet.timecode);
									if (packet.frameType == 1)
										lastKeyFrameTimecode.set(packet.timecode);

									// A codec outside these four cases sends nothing, but it still
									// counts toward encodedFrameCount below.
									switch(this.codec)
									{
										case 8:
											sendVP8Frame(packet);
											break;
										case 9:
											sendH263Frame(packet);
											break;
										case 7:
											sendH264Frame(nextFrame, packet);
											break;
										case 12:
											sendH265Frame(nextFrame, packet);
											break;
									}
								}
								
								
								// Usage is recorded on packets 1, 101, 201 and so on, which gives
								// a periodic refresh rather than one update per packet.
								long ec = encodedFrameCount.incrementAndGet();
								if (ec > 0 && ((ec-1) % 100) == 0)
								{
									transcoderUsageTracker.setEncodeVideo(codec);
									transcoderUsageTracker.setEncodeVideoImplementation(implementation);
								}
							}
						}
						catch(Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							logger.error("TranscoderWorkerVideoEncoder.run[videoEncoderAddFrame]["+name+"] ", e);
						}
					}
					// Runs whether the frame was encoded, skipped or failed, so the scaler learns
					// on every path that this encoder is done with the buffer slot.
					videoScalerWorker.markEncoderFrameDone(nextFrame.encoderNextFrame.encoderNextFrame);
				}
							
				if (nextFrame.packet != null)
				{
					sendPassThroughPacket(nextFrame.packet);
				}
				
				// Runs once for every item taken from the queue, encoded, skipped or passed
				// through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error("TranscoderWorkerVideoEncoder.run ", e);
			}
		}
	}
	
	/**
	 * The three getters read the atomics without lock; the timecodes hold the last packet sent and
	 * the last packet with frame type 1.
	 */
	public long getEncodedFrameCount()
	{
		return encodedFrameCount.get();
	}
	
	public long getLastFrameTimecode()
	{
		return lastFrameTimecode.get();
	}
	
	public long getLastKeyFrameTimecode()
	{
		return lastKeyFrameTimecode.get();
	}
	
}
