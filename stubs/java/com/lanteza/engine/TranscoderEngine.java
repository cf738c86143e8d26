// Stand-in for the native transcoder engine: instances with their decoders, buffers, encoders and log, every answer computed from the calls
package com.lanteza.engine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToLongFunction;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelData;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelDataSingle;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelParams;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioVolume;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureInputVideo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureParamsAudio;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureParamsVideo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceStateInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureTargetVideo;
import com.lanteza.wms.transcoder.capture.TranscoderVideoDecoderCaptureInfo;
import com.lanteza.wms.transcoder.model.ITranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeArrayLong;
import com.lanteza.wms.transcoder.model.TranscoderNativeAudioFrame;
import com.lanteza.wms.transcoder.model.TranscoderNativeAudioResamplerParameters;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStringByReference;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerRequest;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerResponse;

public class TranscoderEngine implements ITranscoderSessionNative
{
	public static final long ERROR = -1;

	private static final TranscoderEngine ENGINE = new TranscoderEngine();
	private static final int LOG_MAX = 1000;
	private static final int LOG_DEBUG = 1;
	private static final int LOG_INFO = 2;
	private static final int LOG_WARN = 3;
	// log context types, as the session maps them ("2:<encoder>" video encoder, "4:<encoder>" audio encoder)
	private static final int CONTEXT_SESSION = 0;
	private static final int CONTEXT_VIDEODECODER = 1;
	private static final int CONTEXT_VIDEOENCODER = 2;
	private static final int CONTEXT_AUDIODECODER = 3;
	private static final int CONTEXT_AUDIOENCODER = 4;
	private static final int[] BLACK = {0, 0, 0};

	private static class VideoDecoder
	{
		long type;
		long codec;
		Map<Integer, TranscoderNativeParameterValue> parameters = new HashMap<Integer, TranscoderNativeParameterValue>();
		int width = 0;
		int height = 0;
		int reorderDepth = 0;
		TreeMap<Long, long[]> pending = new TreeMap<Long, long[]>();	// pts: frame type, B, G, R
		long lastPts = Long.MIN_VALUE;
		long frameDuration = 0;
		EnginePicture lastPicture = null;
	}

	private static class EncoderBuffer
	{
		int width;
		int height;
		long fitMode;
		long[] crop = null;
		long[] srcRect = null;
		long[] padding = null;
		long[] dstRect = null;
		TreeMap<Integer, TranscoderNativeVideoFrame> overlays = new TreeMap<Integer, TranscoderNativeVideoFrame>();
		EnginePicture[] slots;
	}

	private static class AudioDecoder
	{
		long codec;
		Map<Integer, TranscoderNativeParameterValue> parameters = new HashMap<Integer, TranscoderNativeParameterValue>();
		int sampleRate = 0;
		int channels = 0;
		boolean firstFrameDecoded = false;
		int resampleRate = 0;
		int resampleChannels = 0;
	}

	private static class AudioBuffer
	{
		long timecode;
		int sampleCount;
		int sampleRate;
		int channels;
		int[] level;
	}

	private static class Instance
	{
		List<TranscoderLogStatement> log = new ArrayList<TranscoderLogStatement>();
		long licenseChallenge = ThreadLocalRandom.current().nextLong();
		boolean licenseRefused = false;
		boolean accepted = false;	// set by initInstance: only then does the instance work
		Map<Integer, TranscoderNativeParameterValue> pipelineParameters = new HashMap<Integer, TranscoderNativeParameterValue>();
		long[] frameSizeLimits = null;	// max width, max height, min width, min height
		VideoDecoder videoDecoder = null;
		EnginePicture[] decoderSlots = new EnginePicture[0];
		TreeMap<Integer, TranscoderNativeVideoFrame> decoderOverlays = new TreeMap<Integer, TranscoderNativeVideoFrame>();
		int encoderSlotCount = 0;
		List<EncoderBuffer> encoderBuffers = new ArrayList<EncoderBuffer>();
		BitSet transferPending = new BitSet();
		List<EngineVideoEncoder> videoEncoders = new ArrayList<EngineVideoEncoder>();
		AudioDecoder audioDecoder = null;
		AudioBuffer[] audioSlots = new AudioBuffer[0];
		List<EngineAudioEncoder> audioEncoders = new ArrayList<EngineAudioEncoder>();
	}

	private AtomicLong lastInstanceId = new AtomicLong(0);
	private Map<Long, Instance> instances = new ConcurrentHashMap<Long, Instance>();
	private List<TranscoderLogStatement> globalLog = new ArrayList<TranscoderLogStatement>();
	private String[] nativeLibPaths = new String[3];
	private boolean initialized = false;
	private final EngineCaptureDevice captureDevice = new EngineCaptureDevice();

	/**
	 * The engine that the JNI library hands every call of every TranscoderSessionNative to.
	 */
	public static TranscoderEngine getInstance()
	{
		return ENGINE;
	}

	private long with(long instanceId, ToLongFunction<Instance> call)
	{
		return with(instanceId, false, call);
	}

	private long with(long instanceId, boolean beforeInit, ToLongFunction<Instance> call)
	{
		Instance instance = instances.get(instanceId);
		if (instance == null)
			return ERROR;
		synchronized(instance)
		{
			if (!beforeInit && !instance.accepted)
			{
				String name = StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getMethodName).filter(n -> !n.startsWith("with")).findFirst().orElse("call"));
				log(instance, LOG_WARN, CONTEXT_SESSION, 0, name+"[{context}]: instance "+instanceId+" was not initialised");
				return ERROR;
			}
			return call.applyAsLong(instance);
		}
	}

	private void log(Instance instance, int level, int contextType, long contextIndex, String statement)
	{
		TranscoderLogStatement logStatement = new TranscoderLogStatement();
		logStatement.level = level;
		logStatement.contextType = instance == null ? -1 : contextType;
		logStatement.contextIndex = (int)contextIndex;
		logStatement.statement = "TranscoderEngine."+statement;
		List<TranscoderLogStatement> list = instance == null ? globalLog : instance.log;
		synchronized(list)
		{
			if (list.size() < LOG_MAX)
				list.add(logStatement);
		}
	}

	private long unavailable(long instanceId, String call)
	{
		log(instances.get(instanceId), LOG_WARN, CONTEXT_SESSION, 0, call+"[{context}]: not available in this engine");
		return ERROR;
	}

	private static long setParameters(Map<Integer, TranscoderNativeParameterValue> parameters, TranscoderNativeParameterValue[] values)
	{
		if (values == null)
			return ERROR;
		for(TranscoderNativeParameterValue value : values)
		{
			TranscoderNativeParameterValue copy = new TranscoderNativeParameterValue();
			value.deepCopy(copy);
			parameters.put(value.settingIndex, copy);
		}
		return 0;
	}

	/**
	 * Fills each value in place with the one set for its setting index; others stay as given.
	 */
	private static long getParameters(Map<Integer, TranscoderNativeParameterValue> parameters, TranscoderNativeParameterValue[] values)
	{
		if (values == null)
			return ERROR;
		for(TranscoderNativeParameterValue value : values)
		{
			TranscoderNativeParameterValue stored = parameters.get(value.settingIndex);
			if (stored != null)
				stored.deepCopy(value);
		}
		return 0;
	}

	private static TranscoderNativeVideoFrame copyFrame(TranscoderNativeVideoFrame frame)
	{
		byte[] buf = new byte[frame.getSerializationSize(true)];
		frame.serialize(buf, 0, true);
		TranscoderNativeVideoFrame copy = new TranscoderNativeVideoFrame();
		TranscoderNativeVideoFrame.deserialize(copy, buf, 0, true);
		return copy;
	}

	private static boolean inRange(long index, int length)
	{
		return index >= 0 && index < length;
	}

	private static int clamp(long value, int min, int max)
	{
		return (int)Math.max(min, Math.min(max, value));
	}

	private static String quote(String s)
	{
		return s == null ? "null" : "\""+s.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
	}

	// process

	@Override
	public long setNativeLibPath(long pathType, String path)
	{
		if (!inRange(pathType, nativeLibPaths.length))
			return ERROR;
		nativeLibPaths[(int)pathType] = path;
		log(null, LOG_DEBUG, 0, 0, "setNativeLibPath["+pathType+"]: "+path);
		return 0;
	}

	@Override
	public long nativeInitialize()
	{
		initialized = true;
		log(null, LOG_INFO, 0, 0, "nativeInitialize: cores: "+Runtime.getRuntime().availableProcessors()+" arch: "+System.getProperty("os.arch"));
		return 0;
	}

	@Override
	public long nativeShutdown()
	{
		instances.clear();
		initialized = false;
		return 0;
	}

	@Override
	public long getHardwareInfoJSON(TranscoderStringByReference hardwareInfoJSON)
	{
		if (!initialized)
			return ERROR;
		hardwareInfoJSON.value = "{\"engine\":\"stand-in\", \"os\":"+quote(System.getProperty("os.name"))+", \"arch\":"+quote(System.getProperty("os.arch"))
			+", \"cores\":"+Runtime.getRuntime().availableProcessors()+", \"nativeLibPath\":"+quote(nativeLibPaths[NATIVELIBPATH_BASEPATH])
			+", \"quickSyncPath\":"+quote(nativeLibPaths[NATIVELIBPATH_QUICKSYNCPATH])+", \"vaapiPath\":"+quote(nativeLibPaths[NATIVELIBPATH_VAAPIPATH])
			+", \"gpus\":[], \"videoDecoders\":[\"H.264\", \"H.265\"], \"videoEncoders\":[\"H.264\", \"H.265\", \"VP8\", \"H.263\"]"
			+", \"audioDecoders\":[\"AAC\", \"MP3\", \"G.711\", \"Speex\"], \"audioEncoders\":[\"AAC\"]}";
		return 0;
	}

	@Override
	public long getLogStatements(long instanceId, List<TranscoderLogStatement> logStatements)
	{
		Instance instance = instances.get(instanceId);
		List<TranscoderLogStatement> list = instanceId == 0 ? globalLog : instance == null ? null : instance.log;
		if (list == null)
			return ERROR;
		synchronized(list)
		{
			logStatements.addAll(list);
			list.clear();
		}
		return 0;
	}

	// capture manager and devices: the one capture device

	@Override
	public long captureManagerInit()
	{
		return captureDevice.init();
	}

	@Override
	public long captureManagerSetPath(long id, String path)
	{
		return captureDevice.setPath(id, path);
	}

	@Override
	public long captureManagerInspectHardware()
	{
		return captureDevice.inspectHardware();
	}

	@Override
	public long captureManagerGetHardwareInfoJSON(TranscoderStringByReference hardwareInfoJSON)
	{
		return captureDevice.getHardwareInfoJSON(hardwareInfoJSON);
	}

	@Override
	public long captureManagerGetDeviceIds(TranscoderNativeArrayLong deviceIds)
	{
		return captureDevice.getDeviceIds(deviceIds);
	}

	@Override
	public long captureManagerShutdown()
	{
		return captureDevice.shutdown();
	}

	@Override
	public long captureDeviceGetInfo(long deviceId, long flags, TranscoderCaptureDeviceInfo info)
	{
		return captureDevice.getInfo(deviceId, info);
	}

	@Override
	public long captureDeviceGetSessionInfo(long deviceId, TranscoderCaptureSessionInfo info)
	{
		return captureDevice.getSessionInfo(deviceId, info);
	}

	@Override
	public long captureDeviceSetActiveState(long deviceId, TranscoderCaptureDeviceStateInfo stateInfo)
	{
		return captureDevice.setActiveState(deviceId, stateInfo);
	}

	@Override
	public long captureDeviceResetTimecodeSyncToWallClock(long deviceId)
	{
		return captureDevice.resetTimecodeSyncToWallClock(deviceId);
	}

	@Override
	public long captureDeviceStartSessionParameterValues(long deviceId, TranscoderLongByReference sessionId)
	{
		return captureDevice.startParameterSession(deviceId, sessionId);
	}

	@Override
	public long captureDeviceEndSessionParameterValues(long deviceId, long sessionId)
	{
		return captureDevice.endParameterSession(deviceId, sessionId);
	}

	@Override
	public long captureDeviceSetParameterValues(long deviceId, long sessionId, TranscoderNativeParameterValue[] values)
	{
		return captureDevice.withParameterSession(deviceId, sessionId, parameters -> setParameters(parameters, values));
	}

	@Override
	public long captureDeviceGetParameterValues(long deviceId, long sessionId, TranscoderNativeParameterValue[] values)
	{
		return captureDevice.withParameterSession(deviceId, sessionId, parameters -> getParameters(parameters, values));
	}

	@Override
	public long captureDeviceSaveParameterValues(long deviceId, long sessionId)
	{
		return captureDevice.saveParameterSession(deviceId, sessionId);
	}

	@Override
	public long captureDeviceSetVideoCaptureParams(long deviceId, TranscoderCaptureDeviceCaptureParamsVideo params)
	{
		return captureDevice.setCaptureParams(deviceId, true);
	}

	@Override
	public long captureDeviceGetVideoFrame(long deviceId, TranscoderNativeVideoFrame frame)
	{
		return captureDevice.getVideoFrame(deviceId, frame);
	}

	@Override
	public long captureDeviceSetVideoCaptureInput(long deviceId, TranscoderCaptureDeviceCaptureInputVideo input)
	{
		return captureDevice.setInput(deviceId, input);
	}

	@Override
	public long captureDeviceGetVideoCaptureInput(long deviceId, TranscoderCaptureDeviceCaptureInputVideo input)
	{
		return captureDevice.getInput(deviceId, input);
	}

	@Override
	public long captureDeviceSetVideoCaptureTarget(long deviceId, TranscoderCaptureTargetVideo target)
	{
		return captureDevice.setTarget(deviceId, target);
	}

	@Override
	public long captureDeviceSetAudioCaptureParams(long deviceId, TranscoderCaptureDeviceCaptureParamsAudio params)
	{
		return captureDevice.setCaptureParams(deviceId, false);
	}

	@Override
	public long captureDeviceSetAudioLevelParams(long deviceId, TranscoderCaptureDeviceAudioLevelParams params)
	{
		return unavailable(0, "captureDeviceSetAudioLevelParams");
	}

	@Override
	public long captureDeviceGetAudioLevelData(long deviceId, TranscoderCaptureDeviceAudioLevelData data)
	{
		return unavailable(0, "captureDeviceGetAudioLevelData");
	}

	@Override
	public long captureDeviceGetAudioLevelDataLast(long deviceId, TranscoderCaptureDeviceAudioLevelDataSingle data)
	{
		return captureDevice.getAudioLevelLast(deviceId, data);
	}

	@Override
	public long captureDeviceSetAudioVolume(long deviceId, TranscoderCaptureDeviceAudioVolume volume)
	{
		return unavailable(0, "captureDeviceSetAudioVolume");
	}

	// instances

	@Override
	public long createInstance()
	{
		if (!initialized)
			return 0;
		long instanceId = lastInstanceId.incrementAndGet();
		Instance instance = new Instance();
		instances.put(instanceId, instance);
		log(instance, LOG_INFO, CONTEXT_SESSION, 0, "createInstance[{context}]: "+instanceId);
		return instanceId;
	}

	@Override
	public long destroyInstance(long instanceId)
	{
		return instances.remove(instanceId) == null ? ERROR : 0;
	}

	@Override
	public long getLicenseChallenge(long instanceId, TranscoderLongByReference challenge)
	{
		return with(instanceId, true, instance -> {
			challenge.value = instance.licenseChallenge;
			return 0;
		});
	}

	@Override
	public long setLicenseResponse(long instanceId, long response)
	{
		return with(instanceId, true, instance -> {
			log(instance, LOG_WARN, CONTEXT_SESSION, 0, "setLicenseResponse[{context}]: licence response refused");
			instance.licenseRefused = true;
			return ERROR;
		});
	}

	@Override
	public long initInstance(long instanceId)
	{
		return with(instanceId, true, instance -> {
			instance.accepted = !instance.licenseRefused;
			if (instance.licenseRefused)
				log(instance, LOG_WARN, CONTEXT_SESSION, 0, "initInstance[{context}]: licence response was refused");
			return instance.accepted ? 0 : ERROR;
		});
	}

	@Override
	public long vodTranscoderTranscodeFrames(long instanceId, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] inputPackets, List<TranscoderPacket> outputPackets)
	{
		return unavailable(instanceId, "vodTranscoderTranscodeFrames");
	}

	@Override
	public long vodTranscoderGetCodecConfig(long instanceId, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket configPacket)
	{
		return unavailable(instanceId, "vodTranscoderGetCodecConfig");
	}

	@Override
	public long thumbnailerGetVideoFrame(long instanceId, ThumbnailerRequest request, ThumbnailerResponse response)
	{
		return with(instanceId, instance -> {
			String problem = EngineThumbnailer.getVideoFrame(request, response);
			if (problem != null)
				log(instance, LOG_WARN, CONTEXT_SESSION, 0, "thumbnailerGetVideoFrame[{context}]: "+problem);
			return problem == null ? 0 : ERROR;
		});
	}

	@Override
	public long vodEncoderRun(long instanceId)
	{
		return unavailable(instanceId, "vodEncoderRun");
	}

	// video pipeline and scaler

	@Override
	public long videoPipelineCreate(long instanceId, long implementation)
	{
		return with(instanceId, instance -> 0);
	}

	@Override
	public long videoPipelineSetGPUID(long instanceId, long gpuId)
	{
		return with(instanceId, instance -> 0);
	}

	@Override
	public long videoPipelineSetParameterValues(long instanceId, TranscoderNativeParameterValue[] values)
	{
		return with(instanceId, instance -> setParameters(instance.pipelineParameters, values));
	}

	@Override
	public long videoPipelineGetParameterValues(long instanceId, TranscoderNativeParameterValue[] values)
	{
		return with(instanceId, instance -> getParameters(instance.pipelineParameters, values));
	}

	@Override
	public long videoPipelineApplyParameters(long instanceId)
	{
		return with(instanceId, instance -> 0);
	}

	@Override
	public long videoPipelineInitialize(long instanceId)
	{
		return with(instanceId, instance -> 0);
	}

	@Override
	public long videoScalerCreate(long instanceId)
	{
		return with(instanceId, instance -> 0);
	}

	@Override
	public long videoScalerSetImplementation(long instanceId, long implementation, long gpuId)
	{
		return with(instanceId, instance -> 0);
	}

	@Override
	public long videoScalerInitialize(long instanceId)
	{
		return with(instanceId, instance -> 0);
	}

	// video decoder

	@Override
	public long videoDecoderSetFrameSizeLimits(long instanceId, long maxWidth, long maxHeight, long minWidth, long minHeight)
	{
		return with(instanceId, instance -> {
			instance.frameSizeLimits = new long[] {maxWidth, maxHeight, minWidth, minHeight};
			return 0;
		});
	}

	@Override
	public long videoDecoderCreate(long instanceId, long decoderType, long codecId, long codecVersion, long implementation, long fourcc)
	{
		return with(instanceId, instance -> {
			if (decoderType != VIDEO_DECODER_TYPE_CAPTURE && (decoderType != VIDEO_DECODER_TYPE_COMPRESSED || (codecId != 7 && codecId != 12)))
			{
				log(instance, LOG_WARN, CONTEXT_VIDEODECODER, 0, "videoDecoderCreate[{context}]: no decoder for type "+decoderType+" codec "+codecId);
				return ERROR;
			}
			instance.videoDecoder = new VideoDecoder();
			instance.videoDecoder.type = decoderType;
			instance.videoDecoder.codec = codecId;
			return 0;
		});
	}

	@Override
	public long videoDecoderSetGPUID(long instanceId, long gpuId)
	{
		return with(instanceId, instance -> instance.videoDecoder == null ? ERROR : 0);
	}

	@Override
	public long videoDecoderSetCaptureDevice(long instanceId, long deviceId)
	{
		return with(instanceId, instance -> instance.videoDecoder == null || instance.videoDecoder.type != VIDEO_DECODER_TYPE_CAPTURE ? ERROR : captureDevice.attach(instanceId, deviceId));
	}

	@Override
	public long videoDecoderGetCaptureInfo(long instanceId, TranscoderVideoDecoderCaptureInfo info)
	{
		return with(instanceId, instance -> captureDevice.getDecoderCaptureInfo(instanceId, info));
	}

	@Override
	public long videoDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] values)
	{
		return with(instanceId, instance -> instance.videoDecoder == null ? ERROR : setParameters(instance.videoDecoder.parameters, values));
	}

	@Override
	public long videoDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] values)
	{
		return with(instanceId, instance -> instance.videoDecoder == null ? ERROR : getParameters(instance.videoDecoder.parameters, values));
	}

	@Override
	public long videoDecoderApplyParameters(long instanceId)
	{
		return with(instanceId, instance -> instance.videoDecoder == null ? ERROR : 0);
	}

	@Override
	public long videoDecoderInitialize(long instanceId)
	{
		return with(instanceId, instance -> instance.videoDecoder == null ? ERROR : 0);
	}

	@Override
	public long videoDecoderBuffersCreate(long instanceId, long count)
	{
		return with(instanceId, instance -> {
			if (count <= 0)
				return ERROR;
			instance.decoderSlots = new EnginePicture[(int)count];
			return 0;
		});
	}

	/**
	 * Takes the picture size (the display size) from the stream's AVC or HEVC configuration
	 * record.
	 */
	@Override
	public long videoDecoderDecodeCodecConfig(long instanceId, byte[] buffer, long offset, long len)
	{
		return with(instanceId, instance -> {
			VideoDecoder decoder = instance.videoDecoder;
			if (decoder == null)
				return ERROR;
			int width = 0;
			int height = 0;
			int profile = 0;
			if (decoder.codec == 7)
			{
				H264CodecConfigInfo info = H264Utils.decodeAVCC(buffer, (int)offset, (int)len);
				if (info != null)
				{
					width = info.displayWidth;
					height = info.displayHeight;
					profile = info.profileIDC;
				}
			}
			else
			{
				H265CodecConfigInfo info = H265Utils.decodeHVCC(buffer, (int)offset, (int)len);
				if (info != null)
				{
					width = info.getDisplayWidth();
					height = info.getDisplayHeight();
				}
			}
			long[] limits = instance.frameSizeLimits;
			if (width <= 0 || height <= 0 || (limits != null && ((limits[0] > 0 && width > limits[0]) || (limits[1] > 0 && height > limits[1]) || width < limits[2] || height < limits[3])))
			{
				log(instance, LOG_WARN, CONTEXT_VIDEODECODER, 0, "videoDecoderDecodeCodecConfig[{context}]: unusable codec config: "+width+"x"+height);
				return ERROR;
			}
			decoder.width = width;
			decoder.height = height;
			// pictures come out in presentation order; frames added out of order deepen the wait
			decoder.reorderDepth = decoder.codec == 7 && profile == 66 ? 0 : 2;
			log(instance, LOG_INFO, CONTEXT_VIDEODECODER, 0, "videoDecoderDecodeCodecConfig[{context}]: codec "+decoder.codec+" "+width+"x"+height);
			return 0;
		});
	}

	@Override
	public long videoDecoderAddFrame(long instanceId, byte[] buffer, long offset, long len, long pts, long frameType)
	{
		return with(instanceId, instance -> {
			VideoDecoder decoder = instance.videoDecoder;
			if (decoder == null || decoder.width == 0)
				return ERROR;
			if (pts < decoder.lastPts && decoder.reorderDepth < 16)
				decoder.reorderDepth++;
			int[] level = EnginePicture.level(buffer, (int)offset, (int)len);
			decoder.pending.put(pts, new long[] {frameType, level[0], level[1], level[2]});
			return 0;
		});
	}

	private EnginePicture decoderPicture(Instance instance, int slot, int width, int height)
	{
		EnginePicture picture = instance.decoderSlots[slot];
		if (picture == null || picture.width != width || picture.height != height)
			picture = instance.decoderSlots[slot] = new EnginePicture(width, height);
		return picture;
	}

	/**
	 * Consumes the frame added last; once more frames wait than the reorder depth, the one with
	 * the lowest PTS comes out into the slot (flags done, ready and valid).
	 */
	@Override
	public long videoDecoderDecode(long instanceId, long slot, TranscoderLongByReference flags, TranscoderLongByReference decodedTimecode)
	{
		return with(instanceId, instance -> {
			VideoDecoder decoder = instance.videoDecoder;
			if (decoder == null || !inRange(slot, instance.decoderSlots.length))
				return ERROR;
			if (decoder.type == VIDEO_DECODER_TYPE_CAPTURE)
			{
				EnginePicture picture = captureDevice.captureVideo(instanceId, instance.decoderSlots[(int)slot]);
				flags.value = picture == null ? 0 : DECODERESULT_FRAMEDONE | DECODERESULT_FRAMEREADY | DECODERESULT_FRAMEVALID;
				if (picture != null)
					decodedTimecode.value = (instance.decoderSlots[(int)slot] = decoder.lastPicture = picture).timecode;
				return 0;
			}
			flags.value = DECODERESULT_FRAMEDONE;
			if (decoder.pending.size() > decoder.reorderDepth)
			{
				Map.Entry<Long, long[]> frame = decoder.pending.pollFirstEntry();
				if (decoder.lastPts != Long.MIN_VALUE)
					decoder.frameDuration = frame.getKey()-decoder.lastPts;
				decoder.lastPts = frame.getKey();
				EnginePicture picture = decoderPicture(instance, (int)slot, decoder.width, decoder.height);
				long[] info = frame.getValue();
				picture.fill(new int[] {(int)info[1], (int)info[2], (int)info[3]});
				picture.timecode = frame.getKey();
				picture.frameType = (int)info[0];
				for(TranscoderNativeVideoFrame overlay : instance.decoderOverlays.values())
					picture.drawOverlay(overlay);
				decoder.lastPicture = picture;
				flags.value |= DECODERESULT_FRAMEREADY | DECODERESULT_FRAMEVALID;
				decodedTimecode.value = picture.timecode;
			}
			return 0;
		});
	}

	/**
	 * The second field of the last picture (double-rate deinterlacing), half a frame later.
	 */
	@Override
	public long videoDecoderGetFrame(long instanceId, long slot, TranscoderLongByReference decodedTimecode)
	{
		return with(instanceId, instance -> {
			VideoDecoder decoder = instance.videoDecoder;
			if (decoder == null || decoder.lastPicture == null || !inRange(slot, instance.decoderSlots.length))
				return ERROR;
			EnginePicture last = decoder.lastPicture;
			EnginePicture picture = decoderPicture(instance, (int)slot, last.width, last.height);
			if (picture != last)
				System.arraycopy(last.bytes, 0, picture.bytes, 0, last.bytes.length);
			picture.timecode = last.timecode+decoder.frameDuration/2;
			picture.frameType = 2;
			decodedTimecode.value = picture.timecode;
			return 0;
		});
	}

	@Override
	public long videoDecoderBufferGetVideoFrame(long instanceId, long slot, TranscoderNativeVideoFrame frame)
	{
		return with(instanceId, instance -> {
			if (!inRange(slot, instance.decoderSlots.length) || instance.decoderSlots[(int)slot] == null)
				return ERROR;
			instance.decoderSlots[(int)slot].toFrame(frame);
			return 0;
		});
	}

	@Override
	public long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long overlayIndex, TranscoderNativeVideoFrame frame)
	{
		return with(instanceId, instance -> setOverlay(instance.decoderOverlays, overlayIndex, frame));
	}

	private static long setOverlay(TreeMap<Integer, TranscoderNativeVideoFrame> overlays, long overlayIndex, TranscoderNativeVideoFrame frame)
	{
		if (frame == null)
			overlays.remove((int)overlayIndex);
		else if (frame.isGood())
			overlays.put((int)overlayIndex, copyFrame(frame));
		else
			return ERROR;
		return 0;
	}

	// encoder buffers and transfer

	@Override
	public long videoEncoderBufferSetsCreate(long instanceId, long count)
	{
		return with(instanceId, instance -> {
			if (count <= 0)
				return ERROR;
			instance.encoderSlotCount = (int)count;
			for(EncoderBuffer buffer : instance.encoderBuffers)
				buffer.slots = new EnginePicture[(int)count];
			return 0;
		});
	}

	@Override
	public long videoEncoderBufferAdd(long instanceId, long width, long height, long fitMode, long fourcc, long scaleMode, TranscoderLongByReference frameSizeIndex)
	{
		return with(instanceId, instance -> {
			if (instance.encoderSlotCount <= 0 || width <= 0 || height <= 0)
				return ERROR;
			EncoderBuffer buffer = new EncoderBuffer();
			buffer.width = (int)width;
			buffer.height = (int)height;
			buffer.fitMode = fitMode;
			buffer.slots = new EnginePicture[instance.encoderSlotCount];
			instance.encoderBuffers.add(buffer);
			frameSizeIndex.value = instance.encoderBuffers.size()-1;
			return 0;
		});
	}

	private static EncoderBuffer buffer(Instance instance, long frameSizeIndex)
	{
		return inRange(frameSizeIndex, instance.encoderBuffers.size()) ? instance.encoderBuffers.get((int)frameSizeIndex) : null;
	}

	@Override
	public long videoEncoderBufferGetVideoFrame(long instanceId, long slot, long frameSizeIndex, TranscoderNativeVideoFrame frame)
	{
		return with(instanceId, instance -> {
			EncoderBuffer buffer = buffer(instance, frameSizeIndex);
			if (buffer == null || !inRange(slot, buffer.slots.length) || buffer.slots[(int)slot] == null)
				return ERROR;
			buffer.slots[(int)slot].toFrame(frame);
			return 0;
		});
	}

	@Override
	public long videoEncoderBufferSetOverlayVideoFrame(long instanceId, long frameSizeIndex, long overlayIndex, TranscoderNativeVideoFrame frame)
	{
		return with(instanceId, instance -> {
			EncoderBuffer buffer = buffer(instance, frameSizeIndex);
			return buffer == null ? ERROR : setOverlay(buffer.overlays, overlayIndex, frame);
		});
	}

	/**
	 * Stores a rectangle (left, right, top, bottom for crop and padding; x, y, width, height
	 * for the others) at index 0-3 of rects; null clears it.
	 */
	private long setRect(long instanceId, long frameSizeIndex, long[] values, int which)
	{
		return with(instanceId, instance -> {
			EncoderBuffer buffer = buffer(instance, frameSizeIndex);
			if (buffer == null || (values != null && values.length < 4))
				return ERROR;
			long[] rect = values == null ? null : values.clone();
			switch(which)
			{
				case 0: buffer.crop = rect; break;
				case 1: buffer.srcRect = rect; break;
				case 2: buffer.padding = rect; break;
				default: buffer.dstRect = rect; break;
			}
			return 0;
		});
	}

	@Override
	public long videoEncoderBufferSetCrop(long instanceId, long frameSizeIndex, long[] values)
	{
		return setRect(instanceId, frameSizeIndex, values, 0);
	}

	@Override
	public long videoEncoderBufferSetSourceRect(long instanceId, long frameSizeIndex, long[] values)
	{
		return setRect(instanceId, frameSizeIndex, values, 1);
	}

	@Override
	public long videoEncoderBufferSetPadding(long instanceId, long frameSizeIndex, long[] values)
	{
		return setRect(instanceId, frameSizeIndex, values, 2);
	}

	@Override
	public long videoEncoderBufferSetDestinationRect(long instanceId, long frameSizeIndex, long[] values)
	{
		return setRect(instanceId, frameSizeIndex, values, 3);
	}

	/**
	 * Scales the decoded picture into one encoder buffer: the source part (crop or source rect)
	 * goes to the destination part (destination rect, or the buffer less its padding), kept in
	 * shape with bars (letterbox) or cut (crop fit mode); then the buffer's overlays.
	 */
	private static void transferBuffer(EnginePicture src, EncoderBuffer buffer, int slot)
	{
		EnginePicture dst = buffer.slots[slot];
		if (dst == null)
			dst = buffer.slots[slot] = new EnginePicture(buffer.width, buffer.height);
		dst.timecode = src.timecode;
		dst.frameType = src.frameType;
		dst.fill(BLACK);
		long sx = 0, sy = 0, sw = src.width, sh = src.height;
		if (buffer.crop != null)
		{
			sx = buffer.crop[0];
			sy = buffer.crop[2];
			sw -= buffer.crop[0]+buffer.crop[1];
			sh -= buffer.crop[2]+buffer.crop[3];
		}
		else if (buffer.srcRect != null)
		{
			sx = buffer.srcRect[0];
			sy = buffer.srcRect[1];
			sw = buffer.srcRect[2];
			sh = buffer.srcRect[3];
		}
		sx = clamp(sx, 0, src.width-1);
		sy = clamp(sy, 0, src.height-1);
		sw = clamp(sw, 1, (int)(src.width-sx));
		sh = clamp(sh, 1, (int)(src.height-sy));
		long dx = 0, dy = 0, dw = buffer.width, dh = buffer.height;
		if (buffer.dstRect != null)
		{
			dx = buffer.dstRect[0];
			dy = buffer.dstRect[1];
			dw = buffer.dstRect[2];
			dh = buffer.dstRect[3];
		}
		else if (buffer.padding != null)
		{
			dx = buffer.padding[0];
			dy = buffer.padding[2];
			dw -= buffer.padding[0]+buffer.padding[1];
			dh -= buffer.padding[2]+buffer.padding[3];
		}
		if (dw <= 0 || dh <= 0)
			return;
		if (buffer.fitMode == 1)
		{
			if (sw*dh > sh*dw)
			{
				long h = dw*sh/sw;
				dy += (dh-h)/2;
				dh = h;
			}
			else
			{
				long w = dh*sw/sh;
				dx += (dw-w)/2;
				dw = w;
			}
		}
		else if (buffer.fitMode == 4)
		{
			if (sw*dh > sh*dw)
			{
				long w = Math.max(1, sh*dw/dh);
				sx += (sw-w)/2;
				sw = w;
			}
			else
			{
				long h = Math.max(1, sw*dh/dw);
				sy += (sh-h)/2;
				sh = h;
			}
		}
		dst.draw(src.bytes, src.width, (int)sx, (int)sy, (int)sw, (int)sh, (int)dx, (int)dy, (int)dw, (int)dh, false, 100);
		for(TranscoderNativeVideoFrame overlay : buffer.overlays.values())
			dst.drawOverlay(overlay);
	}

	/**
	 * Transfers the decoder slot into the buffers still pending for the encoder slot: all of
	 * them, or only frameSizeIndex when it is 0 or more.
	 */
	private long transfer(long instanceId, long decoderSlot, long encoderSlot, long frameSizeIndex, boolean start)
	{
		return with(instanceId, instance -> {
			if (!inRange(decoderSlot, instance.decoderSlots.length) || instance.decoderSlots[(int)decoderSlot] == null || !inRange(encoderSlot, instance.encoderSlotCount))
				return ERROR;
			if (start)
			{
				instance.transferPending.set(0, instance.encoderBuffers.size());
				return 0;
			}
			for(int i=0; i<instance.encoderBuffers.size(); i++)
			{
				if ((frameSizeIndex < 0 || i == frameSizeIndex) && instance.transferPending.get(i))
				{
					transferBuffer(instance.decoderSlots[(int)decoderSlot], instance.encoderBuffers.get(i), (int)encoderSlot);
					instance.transferPending.clear(i);
				}
			}
			return 0;
		});
	}

	@Override
	public long videoDecoderTransferFrame(long instanceId, long decoderSlot, long encoderSlot)
	{
		transfer(instanceId, decoderSlot, encoderSlot, -1, true);
		return transfer(instanceId, decoderSlot, encoderSlot, -1, false);
	}

	@Override
	public long videoDecoderTransferFrameStart(long instanceId, long decoderSlot, long encoderSlot)
	{
		return transfer(instanceId, decoderSlot, encoderSlot, -1, true);
	}

	@Override
	public long videoDecoderTransferFrameSingle(long instanceId, long decoderSlot, long encoderSlot, long bufferIndex)
	{
		return transfer(instanceId, decoderSlot, encoderSlot, bufferIndex, false);
	}

	@Override
	public long videoDecoderTransferFrameDone(long instanceId, long decoderSlot, long encoderSlot)
	{
		return transfer(instanceId, decoderSlot, encoderSlot, -1, false);
	}

	// video encoders

	private long withVideoEncoder(long instanceId, long encoderId, ToLongFunction<EngineVideoEncoder> call)
	{
		return with(instanceId, instance -> inRange(encoderId, instance.videoEncoders.size()) ? call.applyAsLong(instance.videoEncoders.get((int)encoderId)) : ERROR);
	}

	/**
	 * encoderId comes in as the encoder to replace (below 0: none) and goes out as the new one.
	 */
	@Override
	public long videoEncoderAdd(long instanceId, long codecId, long codecVersion, long implementation, TranscoderLongByReference encoderId)
	{
		return with(instanceId, instance -> {
			if (!EngineVideoEncoder.isSupported(codecId))
			{
				log(instance, LOG_WARN, CONTEXT_SESSION, 0, "videoEncoderAdd[{context}]: no encoder for codec "+codecId);
				return ERROR;
			}
			EngineVideoEncoder encoder = new EngineVideoEncoder((int)codecId);
			if (inRange(encoderId.value, instance.videoEncoders.size()))
				instance.videoEncoders.set((int)encoderId.value, encoder);
			else
			{
				instance.videoEncoders.add(encoder);
				encoderId.value = instance.videoEncoders.size()-1;
			}
			return 0;
		});
	}

	@Override
	public long videoEncoderSetDefaults(long instanceId, long encoderId, long encoderType, long pal)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> {
			encoder.profile = encoderType == H264_HIGH ? 100 : encoderType == H264_MAIN ? 77 : 66;
			return 0;
		});
	}

	@Override
	public long videoEncoderSetBitrate(long instanceId, long encoderId, long bitrate)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> {
			encoder.bitrate = bitrate;
			return bitrate > 0 ? 0 : ERROR;
		});
	}

	@Override
	public long videoEncoderUpdateBitrate(long instanceId, long encoderId, long bitrate)
	{
		return videoEncoderSetBitrate(instanceId, encoderId, bitrate);
	}

	@Override
	public long videoEncoderSetFrameSize(long instanceId, long encoderId, long width, long height)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> {
			encoder.width = (int)width;
			encoder.height = (int)height;
			return 0;
		});
	}

	@Override
	public long videoEncoderSetFrameIndex(long instanceId, long encoderId, long frameSizeIndex)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> {
			encoder.frameSizeIndex = (int)frameSizeIndex;
			return 0;
		});
	}

	@Override
	public long videoEncoderSetKeyFrameFollow(long instanceId, long encoderId, long keyFrameFollow)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> {
			encoder.keyFrameFollow = keyFrameFollow != 0;
			return 0;
		});
	}

	@Override
	public long videoEncoderSetFrameRate(long instanceId, long encoderId, double frameRate)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> {
			encoder.frameRate = frameRate;
			return frameRate > 0 ? 0 : ERROR;
		});
	}

	@Override
	public long videoEncoderSetGPUID(long instanceId, long encoderId, long gpuId)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> 0);
	}

	@Override
	public long videoEncoderApplyParameters(long instanceId, long encoderId)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> 0);
	}

	@Override
	public long videoEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] values)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> getParameters(encoder.parameters, values));
	}

	@Override
	public long videoEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] values)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> setParameters(encoder.parameters, values));
	}

	@Override
	public long videoEncoderInitialize(long instanceId, long encoderId)
	{
		return with(instanceId, instance -> {
			if (!inRange(encoderId, instance.videoEncoders.size()))
				return ERROR;
			EngineVideoEncoder encoder = instance.videoEncoders.get((int)encoderId);
			boolean ok = buffer(instance, encoder.frameSizeIndex) != null && encoder.initialize();
			log(instance, ok ? LOG_INFO : LOG_WARN, CONTEXT_VIDEOENCODER, encoderId, "videoEncoderInitialize[{context}]: codec "+encoder.codec+" "+encoder.width+"x"+encoder.height
				+" profile "+encoder.profile+" level "+encoder.level+" "+encoder.frameRate+"fps "+encoder.bitrate+"bps"+(ok ? "" : ": failed"));
			return ok ? 0 : ERROR;
		});
	}

	@Override
	public long videoEncoderPreprocessFrame(long instanceId, long encoderId, long encoderSlot, long frameSizeIndex)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> 0);
	}

	@Override
	public long videoEncoderAddFrame(long instanceId, long encoderId, long encoderSlot, long frameSizeIndex, long frameType)
	{
		return with(instanceId, instance -> {
			EncoderBuffer buffer = buffer(instance, frameSizeIndex);
			if (!inRange(encoderId, instance.videoEncoders.size()) || !instance.videoEncoders.get((int)encoderId).initialized
				|| buffer == null || !inRange(encoderSlot, buffer.slots.length) || buffer.slots[(int)encoderSlot] == null)
				return ERROR;
			instance.videoEncoders.get((int)encoderId).addFrame(buffer.slots[(int)encoderSlot], frameType);
			return 0;
		});
	}

	@Override
	public long videoEncoderGetEncodedFrames(long instanceId, long encoderId, List<TranscoderPacket> packets)
	{
		return withVideoEncoder(instanceId, encoderId, encoder -> {
			encoder.takeEncoded(packets);
			return 0;
		});
	}

	// audio decoder

	@Override
	public long audioDecoderCreate(long instanceId, long decoderType, long codecId, long flags)
	{
		return with(instanceId, instance -> {
			if (decoderType != AUDIO_DECODER_TYPE_CAPTURE && (decoderType != AUDIO_DECODER_TYPE_COMPRESSED || (codecId != 10 && codecId != 2 && codecId != 7 && codecId != 8 && codecId != 11)))
			{
				log(instance, LOG_WARN, CONTEXT_AUDIODECODER, 0, "audioDecoderCreate[{context}]: no decoder for type "+decoderType+" codec "+codecId);
				return ERROR;
			}
			instance.audioDecoder = new AudioDecoder();
			instance.audioDecoder.codec = codecId;
			return 0;
		});
	}

	private long withAudioDecoder(long instanceId, ToLongFunction<AudioDecoder> call)
	{
		return with(instanceId, instance -> instance.audioDecoder == null ? ERROR : call.applyAsLong(instance.audioDecoder));
	}

	@Override
	public long audioDecoderApplyParameters(long instanceId)
	{
		return withAudioDecoder(instanceId, decoder -> 0);
	}

	@Override
	public long audioDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] values)
	{
		return withAudioDecoder(instanceId, decoder -> setParameters(decoder.parameters, values));
	}

	@Override
	public long audioDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] values)
	{
		return withAudioDecoder(instanceId, decoder -> getParameters(decoder.parameters, values));
	}

	@Override
	public long audioDecoderInitialize(long instanceId)
	{
		return withAudioDecoder(instanceId, decoder -> 0);
	}

	@Override
	public long audioDecoderAddAudioResampler(long instanceId, TranscoderNativeAudioResamplerParameters parameters)
	{
		return withAudioDecoder(instanceId, decoder -> {
			decoder.resampleRate = parameters.sampleRate;
			decoder.resampleChannels = parameters.channels;
			return 0;
		});
	}

	/**
	 * Rate and channels from the AAC AudioSpecificConfig.
	 */
	@Override
	public long audioDecoderDecodeCodecConfig(long instanceId, byte[] buffer, long offset, long len)
	{
		return withAudioDecoder(instanceId, decoder -> {
			AACFrame config = decoder.codec == 10 && len >= 2 ? AACUtils.decodeAACCodecConfig(buffer, (int)offset) : null;
			if (config == null || config.getSampleRate() <= 0 || config.getChannels() <= 0)
				return ERROR;
			decoder.sampleRate = config.getSampleRate();
			decoder.channels = config.getChannels();
			return 0;
		});
	}

	@Override
	public long audioDecoderIsFirstFrameDecoded(long instanceId)
	{
		return withAudioDecoder(instanceId, decoder -> decoder.firstFrameDecoded ? 1 : 0);
	}

	@Override
	public long audioDecoderResetDecodedFrameState(long instanceId)
	{
		return withAudioDecoder(instanceId, decoder -> {
			decoder.firstFrameDecoded = false;
			return 0;
		});
	}

	/**
	 * Samples in one frame; for MP3 also sets rate and channels from its header. 0 when the frame
	 * is not understood.
	 */
	private static int frameSamples(AudioDecoder decoder, byte[] buffer, int offset, int len)
	{
		switch((int)decoder.codec)
		{
			case 10:
				return 1024;
			case 11:
				return 320;
			case 7:
			case 8:
				return decoder.channels > 0 ? len/decoder.channels : 0;
			default:
			{
				if (len < 4 || (buffer[offset] & 0xFF) != 0xFF || (buffer[offset+1] & 0xE0) != 0xE0 || ((buffer[offset+2] >> 2) & 3) == 3)
					return 0;
				int version = (buffer[offset+1] >> 3) & 3;
				int layer = (buffer[offset+1] >> 1) & 3;
				decoder.sampleRate = new int[] {44100, 48000, 32000}[(buffer[offset+2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
				decoder.channels = ((buffer[offset+3] >> 6) & 3) == 3 ? 1 : 2;
				return layer == 3 ? 384 : layer == 2 || version == 3 ? 1152 : 576;
			}
		}
	}

	@Override
	public long audioDecoderDecodeFirstFrame(long instanceId, byte[] buffer, long offset, long len)
	{
		return withAudioDecoder(instanceId, decoder -> {
			if (decoder.codec == 11)
			{
				decoder.sampleRate = 16000;
				decoder.channels = 1;
			}
			else if ((decoder.codec == 7 || decoder.codec == 8) && len >= 9 && buffer[(int)offset] == 1)
			{
				decoder.sampleRate = BufferUtils.byteArrayToInt(buffer, (int)offset+1, 4);
				decoder.channels = BufferUtils.byteArrayToInt(buffer, (int)offset+5, 4);
			}
			else if (decoder.codec == 2)
				frameSamples(decoder, buffer, (int)offset, (int)len);
			if (decoder.sampleRate <= 0 || decoder.channels <= 0)
				return ERROR;
			decoder.firstFrameDecoded = true;
			return 0;
		});
	}

	@Override
	public long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference sampleRate)
	{
		return withAudioDecoder(instanceId, decoder -> {
			sampleRate.value = decoder.sampleRate;
			return decoder.firstFrameDecoded ? 0 : ERROR;
		});
	}

	@Override
	public long audioDecoderGetChannels(long instanceId, TranscoderLongByReference channels)
	{
		return withAudioDecoder(instanceId, decoder -> {
			channels.value = decoder.channels;
			return decoder.firstFrameDecoded ? 0 : ERROR;
		});
	}

	@Override
	public long audioDecoderBuffersCreate(long instanceId, long count)
	{
		return with(instanceId, instance -> {
			if (count <= 0)
				return ERROR;
			instance.audioSlots = new AudioBuffer[(int)count];
			return 0;
		});
	}

	@Override
	public long audioDecoderBuffersAllocate(long instanceId, long frameBufferSize, long channels, long sampleRate)
	{
		return with(instanceId, instance -> instance.audioSlots.length > 0 && frameBufferSize > 0 && channels > 0 && sampleRate > 0 ? 0 : ERROR);
	}

	/**
	 * One decoded buffer per frame in the slot: its timecode (ms), sample count, and rate and
	 * channels (the resampler's when one is set).
	 */
	@Override
	public long audioDecoderDecodeFrame(long instanceId, byte[] buffer, long offset, long len, long timecode, long slot)
	{
		return with(instanceId, instance -> {
			AudioDecoder decoder = instance.audioDecoder;
			if (decoder == null || !decoder.firstFrameDecoded || !inRange(slot, instance.audioSlots.length))
				return ERROR;
			int samples = frameSamples(decoder, buffer, (int)offset, (int)len);
			if (samples <= 0)
				return ERROR;
			AudioBuffer decoded = new AudioBuffer();
			decoded.timecode = timecode;
			decoded.sampleRate = decoder.resampleRate > 0 ? decoder.resampleRate : decoder.sampleRate;
			decoded.channels = decoder.resampleChannels > 0 ? decoder.resampleChannels : decoder.channels;
			decoded.sampleCount = (int)((long)samples*decoded.sampleRate/decoder.sampleRate);
			decoded.level = EnginePicture.level(buffer, (int)offset, (int)len);
			instance.audioSlots[(int)slot] = decoded;
			return 0;
		});
	}

	@Override
	public long audioDecoderGetAudioFrame(long instanceId, long slot, TranscoderNativeAudioFrame frame)
	{
		return with(instanceId, instance -> {
			if (!inRange(slot, instance.audioSlots.length) || instance.audioSlots[(int)slot] == null)
				return ERROR;
			AudioBuffer decoded = instance.audioSlots[(int)slot];
			frame.timecode = decoded.timecode;
			frame.sampleRate = decoded.sampleRate;
			frame.channels = decoded.channels;
			frame.sampleCount = decoded.sampleCount;
			return 0;
		});
	}

	@Override
	public long audioDecoderUpdateAudioFrame(long instanceId, long slot, TranscoderNativeAudioFrame frame)
	{
		return with(instanceId, instance -> {
			if (!inRange(slot, instance.audioSlots.length) || instance.audioSlots[(int)slot] == null)
				return ERROR;
			instance.audioSlots[(int)slot].timecode = frame.timecode;
			return 0;
		});
	}

	@Override
	public long audioDecoderCaptureFrame(long instanceId, long slot, TranscoderLongByReference flags, TranscoderLongByReference timecode)
	{
		return with(instanceId, instance -> {
			if (instance.audioDecoder == null || !inRange(slot, instance.audioSlots.length))
				return ERROR;
			TranscoderNativeAudioFrame frame = new TranscoderNativeAudioFrame();
			int[] level = captureDevice.captureAudio(instanceId, frame);
			flags.value = level == null ? 0 : 1;
			if (level != null)
			{
				AudioBuffer captured = instance.audioSlots[(int)slot] = new AudioBuffer();
				captured.timecode = timecode.value = frame.timecode;
				captured.sampleCount = frame.sampleCount;
				captured.sampleRate = frame.sampleRate;
				captured.channels = frame.channels;
				captured.level = level;
			}
			return 0;
		});
	}

	@Override
	public long audioDecoderSetCaptureDevice(long instanceId, long deviceId)
	{
		return with(instanceId, instance -> instance.audioDecoder == null ? ERROR : captureDevice.attach(instanceId, deviceId));
	}

	// audio encoders

	private long withAudioEncoder(long instanceId, long encoderId, ToLongFunction<EngineAudioEncoder> call)
	{
		return with(instanceId, instance -> inRange(encoderId, instance.audioEncoders.size()) ? call.applyAsLong(instance.audioEncoders.get((int)encoderId)) : ERROR);
	}

	@Override
	public long audioEncoderAdd(long instanceId, long codecId, long sampleRate, TranscoderLongByReference encoderId)
	{
		return with(instanceId, instance -> {
			if (codecId != 10)
			{
				log(instance, LOG_WARN, CONTEXT_SESSION, 0, "audioEncoderAdd[{context}]: no encoder for codec "+codecId);
				return ERROR;
			}
			instance.audioEncoders.add(new EngineAudioEncoder());
			encoderId.value = instance.audioEncoders.size()-1;
			return 0;
		});
	}

	@Override
	public long audioEncoderSetSampleRate(long instanceId, long encoderId, long sampleRate)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> {
			encoder.sampleRate = (int)sampleRate;
			return 0;
		});
	}

	@Override
	public long audioEncoderSetChannels(long instanceId, long encoderId, long channels)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> {
			encoder.channels = (int)channels;
			return 0;
		});
	}

	@Override
	public long audioEncoderSetQuality(long instanceId, long encoderId, double quality)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> 0);
	}

	@Override
	public long audioEncoderSetBitrate(long instanceId, long encoderId, long bitrate)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> {
			encoder.bitrate = bitrate;
			return bitrate > 0 ? 0 : ERROR;
		});
	}

	@Override
	public long audioEncoderAddAudioResampler(long instanceId, long encoderId, TranscoderNativeAudioResamplerParameters parameters)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> 0);
	}

	@Override
	public long audioEncoderApplyParameters(long instanceId, long encoderId)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> 0);
	}

	@Override
	public long audioEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] values)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> setParameters(encoder.parameters, values));
	}

	@Override
	public long audioEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] values)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> getParameters(encoder.parameters, values));
	}

	@Override
	public long audioEncoderInitialize(long instanceId, long encoderId)
	{
		return with(instanceId, instance -> {
			if (!inRange(encoderId, instance.audioEncoders.size()))
				return ERROR;
			EngineAudioEncoder encoder = instance.audioEncoders.get((int)encoderId);
			boolean ok = encoder.initialize();
			log(instance, ok ? LOG_INFO : LOG_WARN, CONTEXT_AUDIOENCODER, encoderId, "audioEncoderInitialize[{context}]: AAC "+encoder.sampleRate+"Hz "+encoder.channels+"ch "+encoder.bitrate+"bps"+(ok ? "" : ": failed"));
			return ok ? 0 : ERROR;
		});
	}

	/**
	 * AAC carries its configuration in every ADTS header: there are no header packets.
	 */
	@Override
	public long audioEncoderGetHeaders(long instanceId, long encoderId, List<TranscoderPacket> packets)
	{
		return withAudioEncoder(instanceId, encoderId, encoder -> encoder.initialized ? 0 : ERROR);
	}

	@Override
	public long audioEncoderAddSampleBuffer(long instanceId, long encoderId, long slot, List<TranscoderPacket> packets)
	{
		return with(instanceId, instance -> {
			if (!inRange(encoderId, instance.audioEncoders.size()) || !instance.audioEncoders.get((int)encoderId).initialized
				|| !inRange(slot, instance.audioSlots.length) || instance.audioSlots[(int)slot] == null)
				return ERROR;
			AudioBuffer decoded = instance.audioSlots[(int)slot];
			instance.audioEncoders.get((int)encoderId).addSamples(decoded.timecode, decoded.sampleCount, decoded.sampleRate, decoded.level, packets);
			return 0;
		});
	}
}
