// Stand-in for the native transcoder engine: the capture manager with one capture card (SDI and HDMI in) giving pictures and a tone at its signal's rate
package com.lanteza.engine;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToLongFunction;

import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelDataSingle;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureInputVideo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceRenditionInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceStateInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureTargetVideo;
import com.lanteza.wms.transcoder.capture.TranscoderVideoDecoderCaptureInfo;
import com.lanteza.wms.transcoder.model.ITranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeArrayLong;
import com.lanteza.wms.transcoder.model.TranscoderNativeAudioFrame;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStringByReference;

class EngineCaptureDevice
{
	private static final long ERROR = TranscoderEngine.ERROR;
	private static final long ID = 1;
	private static final String MODEL = "Stand-in Capture 2";
	// video modes (renditions): four-character id, width, height, frame rate numerator and denominator, progressive
	private static final int[][] MODES = {{0x6E747363, 720, 486, 30000, 1001, 0}, {0x70616C20, 720, 576, 25, 1, 0},
		{0x68703539, 1280, 720, 60000, 1001, 1}, {0x48693539, 1920, 1080, 30000, 1001, 0}, {0x48703330, 1920, 1080, 30, 1, 1}};
	// the inputs and the mode of the signal on each
	private static final int[] INPUTS = {TranscoderCaptureDeviceCaptureInputVideo.INPUT_SDI, TranscoderCaptureDeviceCaptureInputVideo.INPUT_HDMI};
	private static final int[] INPUT_MODES = {4, 2};
	private static final int SAMPLE_RATE = 48000;
	private static final int CHANNELS = 2;
	private static final int BLOCK = 1024;
	private static final double[] TONE_AMPLITUDE = {16384, 8192};

	private boolean initialized = false;
	private boolean inspected = false;
	private String[] paths = new String[3];
	private int inputIndex = 0;
	private boolean videoEnable = false;
	private boolean audioEnable = false;
	private TranscoderCaptureTargetVideo target = new TranscoderCaptureTargetVideo();
	private boolean running = false;
	private long start = 0;
	private long timecodeOrigin = 0;
	private long videoFrames, audioFrames, videoModeSwitch, audioModeSwitch, droppedFrames, lastFrameIndex, lastVideoTimecode, lastAudioTimecode;
	private TranscoderCaptureDeviceAudioLevelDataSingle level = null;
	// decoder instance: next video frame and next audio block it takes (-1: the newest)
	private Map<Long, long[]> readers = new HashMap<Long, long[]>();
	private Map<Integer, TranscoderNativeParameterValue> savedParameters = new HashMap<Integer, TranscoderNativeParameterValue>();
	private Map<Long, Map<Integer, TranscoderNativeParameterValue>> parameterSessions = new HashMap<Long, Map<Integer, TranscoderNativeParameterValue>>();
	private long lastParameterSessionId = 0;

	private boolean isDevice(long deviceId)
	{
		return inspected && deviceId == ID;
	}

	private int[] mode()
	{
		return MODES[INPUT_MODES[inputIndex]];
	}

	/**
	 * The signal's size, or the target's where its size flags allow scaling to it.
	 */
	private int[] frameSize()
	{
		int[] mode = mode();
		long area = target.width*target.height;
		if (area > 0 && (target.sizeFlags & (area < mode[1]*mode[2] ? TranscoderCaptureTargetVideo.SIZEFLAG_DOWNSCALE : TranscoderCaptureTargetVideo.SIZEFLAG_UPSCALE)) != 0)
			return new int[] {(int)target.width, (int)target.height};
		return new int[] {mode[1], mode[2]};
	}

	private long frameRateDivisor()
	{
		int[] mode = mode();
		if ((target.frameRateFlags & TranscoderCaptureTargetVideo.RATEFLAG_SETFRAMERATEDIVISOR) != 0 && target.frameRateDivisor > 0)
			return target.frameRateDivisor;
		if ((target.frameRateFlags & TranscoderCaptureTargetVideo.RATEFLAG_AUTOADJFRAMERATEDIVISOR) != 0 && target.frameRateTargetEnum > 0 && target.frameRateTargetDen > 0)
			return Math.max(1, Math.round((double)mode[3]*target.frameRateTargetDen/((double)mode[4]*target.frameRateTargetEnum)));
		return 1;
	}

	// capture manager

	synchronized long init()
	{
		initialized = true;
		return 0;
	}

	synchronized long setPath(long index, String path)
	{
		if (index < 0 || index >= paths.length)
			return ERROR;
		paths[(int)index] = path;
		return 0;
	}

	synchronized long inspectHardware()
	{
		inspected = initialized;
		return inspected ? 0 : ERROR;
	}

	private static String quote(String s)
	{
		return s == null ? "null" : "\""+s.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
	}

	synchronized long getHardwareInfoJSON(TranscoderStringByReference json)
	{
		if (!inspected)
			return ERROR;
		StringBuilder inputs = new StringBuilder();
		for(int in : INPUTS)
			inputs.append(inputs.length() > 0 ? ", " : "").append(quote(TranscoderCaptureDeviceCaptureInputVideo.videoInputToString(in)));
		StringBuilder renditions = new StringBuilder();
		for(int[] mode : MODES)
			renditions.append(renditions.length() > 0 ? ", " : "").append(quote(new String(ByteBuffer.allocate(4).putInt(mode[0]).array(), StandardCharsets.US_ASCII)));
		json.value = "{\"captureDevices\":[{\"id\":"+ID+", \"modelName\":"+quote(MODEL)+", \"displayName\":"+quote(MODEL+" #"+ID)+", \"videoInputs\":["+inputs
			+"], \"renditions\":["+renditions+"]}], \"configHome\":"+quote(paths[0])+", \"appHome\":"+quote(paths[1])+", \"nativeLibPath\":"+quote(paths[2])+"}";
		return 0;
	}

	synchronized long getDeviceIds(TranscoderNativeArrayLong ids)
	{
		ids.value = inspected ? new long[] {ID} : new long[0];
		return initialized ? 0 : ERROR;
	}

	synchronized long shutdown()
	{
		running = inspected = initialized = false;
		readers.clear();
		parameterSessions.clear();
		return 0;
	}

	// device

	synchronized long getInfo(long deviceId, TranscoderCaptureDeviceInfo info)
	{
		if (!isDevice(deviceId))
			return ERROR;
		info.id = ID;
		info.implementation = 1;
		info.hardwareId = 0x5C000000L+ID;
		info.modelName = MODEL;
		info.displayName = MODEL+" #"+ID;
		info.flags = TranscoderCaptureDeviceInfo.CAPTURE_COLORSPACE_601 | TranscoderCaptureDeviceInfo.CAPTURE_COLORSPACE_709;
		info.active = info.running = running;
		long inputs = 0;
		for(int in : INPUTS)
			inputs |= 1 << in;
		info.videoInputs = info.audioInputs = inputs;
		info.renditions.clear();
		for(int[] mode : MODES)
		{
			TranscoderCaptureDeviceRenditionInfo rendition = new TranscoderCaptureDeviceRenditionInfo();
			rendition.id = mode[0];
			info.renditions.add(rendition);
		}
		return 0;
	}

	synchronized long getSessionInfo(long deviceId, TranscoderCaptureSessionInfo info)
	{
		if (!isDevice(deviceId))
			return ERROR;
		int[] mode = mode();
		int[] size = frameSize();
		info.running = running;
		info.renditionIndex = INPUT_MODES[inputIndex];
		info.videoEnable = videoEnable;
		info.videoInput = info.audioInput = INPUTS[inputIndex];
		info.videoFrameCountTotal = videoFrames;
		info.videoFrameCountModeSwitch = videoModeSwitch;
		info.videoLastTimecode = lastVideoTimecode;
		info.videoTimescale = info.audioTimescale = 1000;
		info.videoLastFrameIndex = lastFrameIndex;
		info.videoDroppedFrames = droppedFrames;
		info.videoColorSpace = mode[2] > 576 ? TranscoderCaptureDeviceInfo.CAPTURE_COLORSPACE_709 : TranscoderCaptureDeviceInfo.CAPTURE_COLORSPACE_601;
		info.videoFrameWidth = size[0];
		info.videoFrameHeight = size[1];
		info.videoProgressive = mode[5] == 1;
		info.videoFrameRateDivisor = frameRateDivisor();
		info.videoFrameRateEnum = mode[3];
		info.videoFrameRateDen = mode[4];
		info.videoFrameRate = (double)mode[3]/mode[4];
		info.audioEnable = audioEnable;
		info.audioFrameCountTotal = audioFrames;
		info.audioFrameCountModeSwitch = audioModeSwitch;
		info.audioLastTimecode = lastAudioTimecode;
		info.audioSampleRate = SAMPLE_RATE;
		info.audioChannels = CHANNELS;
		info.audioBytesPerSample = 2;
		return 0;
	}

	/**
	 * Active state 1 starts capture (counters and timecodes from 0), any other stops it.
	 */
	synchronized long setActiveState(long deviceId, TranscoderCaptureDeviceStateInfo state)
	{
		state.status = isDevice(deviceId) ? 0 : ERROR;
		if (state.status != 0)
			return ERROR;
		boolean active = state.state == ITranscoderSessionNative.CAPTUREDEVICE_ACTIVESTATE_ACTIVE;
		if (active && !running)
		{
			start = timecodeOrigin = System.currentTimeMillis();
			videoFrames = audioFrames = videoModeSwitch = audioModeSwitch = droppedFrames = lastFrameIndex = lastVideoTimecode = lastAudioTimecode = 0;
			level = null;
		}
		running = active;
		for(long[] reader : readers.values())
			reader[0] = reader[1] = -1;
		return 0;
	}

	/**
	 * From now on timecodes are wall-clock milliseconds.
	 */
	synchronized long resetTimecodeSyncToWallClock(long deviceId)
	{
		if (!isDevice(deviceId))
			return ERROR;
		timecodeOrigin = 0;
		return 0;
	}

	/**
	 * The capture params switch the video or audio track on.
	 */
	synchronized long setCaptureParams(long deviceId, boolean video)
	{
		if (!isDevice(deviceId))
			return ERROR;
		if (video)
			videoEnable = true;
		else
			audioEnable = true;
		return 0;
	}

	synchronized long setTarget(long deviceId, TranscoderCaptureTargetVideo target)
	{
		if (!isDevice(deviceId) || target == null)
			return ERROR;
		TranscoderCaptureTargetVideo copy = new TranscoderCaptureTargetVideo();
		copy.width = target.width;
		copy.height = target.height;
		copy.sizeFlags = target.sizeFlags;
		copy.frameRateTargetEnum = target.frameRateTargetEnum;
		copy.frameRateTargetDen = target.frameRateTargetDen;
		copy.frameRateFlags = target.frameRateFlags;
		copy.frameRateDivisor = target.frameRateDivisor;
		this.target = copy;
		return 0;
	}

	synchronized long getInput(long deviceId, TranscoderCaptureDeviceCaptureInputVideo captureInput)
	{
		if (!isDevice(deviceId))
			return ERROR;
		captureInput.inputs = INPUTS.clone();
		captureInput.inputSelected = INPUTS[inputIndex];
		return 0;
	}

	/**
	 * Selecting an input switches to the mode of its signal; decoders go on from the newest frame.
	 */
	synchronized long setInput(long deviceId, TranscoderCaptureDeviceCaptureInputVideo captureInput)
	{
		if (!isDevice(deviceId))
			return ERROR;
		for(int i=0; i<INPUTS.length; i++)
		{
			if (INPUTS[i] == captureInput.inputSelected)
			{
				if (INPUT_MODES[i] != INPUT_MODES[inputIndex])
				{
					videoModeSwitch = videoFrames;
					audioModeSwitch = audioFrames;
					for(long[] reader : readers.values())
						reader[0] = -1;
				}
				inputIndex = i;
				return 0;
			}
		}
		return ERROR;
	}

	private static int[] shade(long frameIndex)
	{
		int v = (int)(16+frameIndex*4 % 220);
		return new int[] {v, v, v};
	}

	private long frameIndexNow(int[] mode)
	{
		long divisor = frameRateDivisor();
		return (System.currentTimeMillis()-start)*mode[3]/(mode[4]*1000L)/divisor*divisor;
	}

	synchronized long getVideoFrame(long deviceId, TranscoderNativeVideoFrame frame)
	{
		if (!isDevice(deviceId) || !running)
			return ERROR;
		int[] size = frameSize();
		EnginePicture picture = new EnginePicture(size[0], size[1]);
		picture.fill(shade(frameIndexNow(mode())));
		picture.toFrame(frame);
		return 0;
	}

	synchronized long getAudioLevelLast(long deviceId, TranscoderCaptureDeviceAudioLevelDataSingle data)
	{
		if (!isDevice(deviceId) || level == null)
			return ERROR;
		data.timecode = level.timecode;
		data.averageLeft = level.averageLeft;
		data.averageRight = level.averageRight;
		data.peakLeft = level.peakLeft;
		data.peakRight = level.peakRight;
		return 0;
	}

	synchronized long startParameterSession(long deviceId, TranscoderLongByReference sessionId)
	{
		if (!isDevice(deviceId))
			return ERROR;
		sessionId.value = ++lastParameterSessionId;
		parameterSessions.put(sessionId.value, new HashMap<Integer, TranscoderNativeParameterValue>(savedParameters));
		return 0;
	}

	/**
	 * Runs call on the values of the parameter session, which start as the device's saved ones.
	 */
	synchronized long withParameterSession(long deviceId, long sessionId, ToLongFunction<Map<Integer, TranscoderNativeParameterValue>> call)
	{
		Map<Integer, TranscoderNativeParameterValue> parameters = isDevice(deviceId) ? parameterSessions.get(sessionId) : null;
		return parameters == null ? ERROR : call.applyAsLong(parameters);
	}

	synchronized long saveParameterSession(long deviceId, long sessionId)
	{
		return withParameterSession(deviceId, sessionId, parameters -> {
			savedParameters = new HashMap<Integer, TranscoderNativeParameterValue>(parameters);
			return 0;
		});
	}

	synchronized long endParameterSession(long deviceId, long sessionId)
	{
		return isDevice(deviceId) && parameterSessions.remove(sessionId) != null ? 0 : ERROR;
	}

	// decoders in capture mode

	synchronized long attach(long instanceId, long deviceId)
	{
		if (!isDevice(deviceId))
			return ERROR;
		readers.putIfAbsent(instanceId, new long[] {-1, -1});
		return 0;
	}

	/**
	 * The newest frame captured since the decoder's last one (frames passed over count as
	 * dropped), drawn into reuse when it has the size; null when none is due.
	 */
	synchronized EnginePicture captureVideo(long instanceId, EnginePicture reuse)
	{
		long[] reader = readers.get(instanceId);
		if (reader == null || !running || !videoEnable)
			return null;
		int[] mode = mode();
		long frameIndex = frameIndexNow(mode);
		if (reader[0] < 0)
			reader[0] = frameIndex;
		if (frameIndex < reader[0])
			return null;
		long divisor = frameRateDivisor();
		droppedFrames += (frameIndex-reader[0])/divisor;
		reader[0] = frameIndex+divisor;
		int[] size = frameSize();
		EnginePicture picture = reuse != null && reuse.width == size[0] && reuse.height == size[1] ? reuse : new EnginePicture(size[0], size[1]);
		picture.fill(shade(frameIndex));
		picture.timecode = lastVideoTimecode = start-timecodeOrigin+frameIndex*1000*mode[4]/mode[3];
		lastFrameIndex = frameIndex;
		videoFrames++;
		return picture;
	}

	/**
	 * The decoder's next block of BLOCK samples, once captured: a 1 kHz tone, left louder than
	 * right; returns the payload level of the block, or null when none is due.
	 */
	synchronized int[] captureAudio(long instanceId, TranscoderNativeAudioFrame frame)
	{
		long[] reader = readers.get(instanceId);
		if (reader == null || !running || !audioEnable)
			return null;
		long blocks = (System.currentTimeMillis()-start)*SAMPLE_RATE/1000/BLOCK;
		if (reader[1] < 0)
			reader[1] = Math.max(0, blocks-1);
		if (reader[1] >= blocks)
			return null;
		long block = reader[1]++;
		long[] sum = new long[CHANNELS];
		int[] peak = new int[CHANNELS];
		for(int i=0; i<BLOCK; i++)
		{
			double phase = Math.sin(2*Math.PI*1000*(block*BLOCK+i)/SAMPLE_RATE);
			for(int c=0; c<CHANNELS; c++)
			{
				int sample = (int)Math.abs(Math.round(TONE_AMPLITUDE[c]*phase));
				sum[c] += sample;
				peak[c] = Math.max(peak[c], sample);
			}
		}
		frame.timecode = lastAudioTimecode = start-timecodeOrigin+block*BLOCK*1000/SAMPLE_RATE;
		frame.sampleRate = SAMPLE_RATE;
		frame.channels = CHANNELS;
		frame.sampleCount = BLOCK;
		level = new TranscoderCaptureDeviceAudioLevelDataSingle();
		level.timecode = frame.timecode;
		level.averageLeft = (int)(sum[0]/BLOCK);
		level.averageRight = (int)(sum[1]/BLOCK);
		level.peakLeft = peak[0];
		level.peakRight = peak[1];
		audioFrames++;
		return new int[] {peak[0] >> 8, peak[1] >> 8, level.averageLeft >> 8};
	}

	synchronized long getDecoderCaptureInfo(long instanceId, TranscoderVideoDecoderCaptureInfo info)
	{
		if (!readers.containsKey(instanceId))
			return ERROR;
		int[] size = frameSize();
		info.droppedFrames = droppedFrames;
		info.frameCountTotal = videoFrames;
		info.frameWidth = size[0];
		info.frameHeight = size[1];
		info.lastTimecode = lastVideoTimecode;
		info.lastFrameIndex = lastFrameIndex;
		return 0;
	}
}
