package com.lanteza.wms.transcoder.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamSession;
import com.lanteza.wms.transcoder.model.ITranscoderSessionNative;
import com.lanteza.wms.transcoder.model.LicensedTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderSessionNativeFactory;

public class TranscoderCaptureManagerTest
{
	private static TranscoderCaptureManager manager;
	private static long deviceId;

	@BeforeClass
	public static void loadTheEngineOnACaptureBuild() throws Exception
	{
		System.setProperty("wms.captureBuild", "true");
		Class.forName(TranscoderSessionNative.class.getName());
		manager = TranscoderCaptureManager.getInstance();
		// the engine was loaded earlier in this JVM without the setting: start the manager as its loading does
		if (manager.getTranscoderSessionNative() == null)
		{
			manager.startInit(TranscoderSessionNativeFactory.createTranscoderSessionNative(0));
			manager.inspectHardware();
			manager.init();
		}
		deviceId = manager.getDeviceIds()[0];
	}

	@After
	public void stopCapture()
	{
		manager.deviceCaptureStop(deviceId, true);
		manager.setDeviceVideoCaptureTarget(deviceId, new TranscoderCaptureTargetVideo());
	}

	@Test
	public void theManagerStartsWithTheDeviceWhoseCaptureStartsAndStops()
	{
		assertEquals(1, manager.getDeviceIds().length);
		assertTrue(manager.getCaptureInfoJSON().contains(manager.getDeviceInfo(deviceId).getDisplayName()));
		assertFalse(manager.getDeviceSessionInfo(deviceId).isRunning());
		assertNull(manager.getDeviceVideoFrame(deviceId, 160, 90));
		assertTrue(manager.deviceCaptureStart(deviceId, false));
		assertTrue(manager.getDeviceSessionInfo(deviceId).isRunning() && manager.isDeviceCaptureRunning(deviceId));
		assertEquals(160*90*4, manager.getDeviceVideoFrame(deviceId, 160, 90).bytes.length);
		assertTrue(manager.deviceCaptureStop(deviceId, false));
		assertFalse(manager.getDeviceSessionInfo(deviceId).isRunning() || manager.isDeviceCaptureRunning(deviceId));
		assertNull(manager.getDeviceSessionInfo(deviceId + 1));
	}

	@Test
	public void inputSelectionAndParameterSessionRoundTrip()
	{
		assertNull(manager.getDeviceInputVideo(deviceId));
		manager.deviceCaptureStart(deviceId, false);
		TranscoderCaptureDeviceCaptureInputVideo input = manager.getDeviceInputVideo(deviceId);
		int selected = input.getInputSelected();
		int other = input.getInputs()[input.getInputs()[0] == selected ? 1 : 0];
		input.setInputSelected(other);
		assertTrue(manager.setDeviceInputVideo(deviceId, input));
		assertEquals(other, manager.getDeviceInputVideo(deviceId).getInputSelected());
		assertEquals(other, manager.getDeviceSessionInfo(deviceId).videoInput);
		input.setInputSelected(TranscoderCaptureDeviceCaptureInputVideo.INPUT_SVIDEO);
		assertFalse(manager.setDeviceInputVideo(deviceId, input));
		input.setInputSelected(selected);
		assertTrue(manager.setDeviceInputVideo(deviceId, input));

		assertNotNull(manager.createParameterSession(deviceId));
		assertNull(manager.createParameterSession(deviceId + 1));
		ITranscoderSessionNative engine = manager.getTranscoderSessionNative();
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
		value.settingIndex = 3;
		value.lValue = 42;
		TranscoderLongByReference session = new TranscoderLongByReference();
		engine.captureDeviceStartSessionParameterValues(deviceId, session);
		engine.captureDeviceSetParameterValues(deviceId, session.value, new TranscoderNativeParameterValue[] {value});
		engine.captureDeviceSaveParameterValues(deviceId, session.value);
		assertEquals(0, engine.captureDeviceEndSessionParameterValues(deviceId, session.value));
		value.lValue = 0;
		engine.captureDeviceStartSessionParameterValues(deviceId, session);
		assertEquals(0, engine.captureDeviceGetParameterValues(deviceId, session.value, new TranscoderNativeParameterValue[] {value}));
		assertEquals(42, value.lValue);
	}

	@Test
	public void encoderStreamFromTheRunningDevicePublishesRenditionsAtItsFrameSize() throws Exception
	{
		IApplicationInstance appInstance = ExampleServer.startLiveApplication();
		assertNull(manager.startEncoderStream(deviceId, appInstance, "capture"));
		TranscoderCaptureTargetVideo target = new TranscoderCaptureTargetVideo();
		target.setWidth(640);
		target.setHeight(480);
		target.setSizeFlags(TranscoderCaptureTargetVideo.SIZEFLAG_DOWNSCALE);
		assertTrue(manager.setDeviceVideoCaptureTarget(deviceId, target));
		manager.setDeviceCaptureParamsVideo(deviceId, new TranscoderCaptureDeviceCaptureParamsVideo());
		manager.setDeviceCaptureParamsAudio(deviceId, new TranscoderCaptureDeviceCaptureParamsAudio());
		manager.deviceCaptureStart(deviceId, false);

		TranscoderEncoderStreamSession session = manager.startEncoderStream(deviceId, appInstance, "capture");
		MediaStream root = (MediaStream)session.getPublisher().getStream();
		LiveStreamTranscoder transcoder = LicensedTranscoder.create();
		transcoder.init(root.getName(), root, "transcoder", appInstance, new LiveStreamTranscoderItem());
		root.addLiveStreamTranscoder("transcoder", transcoder);
		List<Long> audioFrames = Collections.synchronizedList(new ArrayList<Long>());
		transcoder.getTranscodingSession().getSessionAudio().addFrameListener((sessionAudio, frame) -> audioFrames.add(frame.decoderNextFrame));
		// 640x480 fitted to 180 lines; letterboxed into 160x90
		assertEquals("240x180", frameSize(appInstance, "capture_180p"));
		assertEquals("160x90", frameSize(appInstance, "capture_90p"));
		assertNull(appInstance.getStreams().getStream("capture_source"));
		// the audio frame listener hears each captured frame once, when the capture has completed it
		for (int i = 0; i < 100 && audioFrames.size() < 5; i++)
			Thread.sleep(50);
		synchronized (audioFrames)
		{
			assertTrue(audioFrames.size() >= 5);
			assertEquals(audioFrames.toString(), audioFrames.size(), new HashSet<Long>(audioFrames).size());
		}

		assertFalse(manager.deviceCaptureStop(deviceId, false));
		TranscoderCaptureDeviceAudioLevelDataSingle level = new TranscoderCaptureDeviceAudioLevelDataSingle();
		assertTrue(manager.getDeviceAudioLevelLast(deviceId, level));
		assertTrue(level.peakLeft >= level.averageLeft && level.averageLeft > 0);
		assertTrue(manager.closeEncoderStream(session));
		assertTrue(manager.deviceCaptureStop(deviceId, false));
	}

	/**
	 * The frame size in the rendition's H.264 codec config, once it has one (10 s at most).
	 */
	private static String frameSize(IApplicationInstance appInstance, String name) throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			IMediaStream stream = appInstance.getStreams().getStream(name);
			if (stream != null && stream.getVideoCodecConfigPacket(Long.MAX_VALUE) != null)
			{
				H264CodecConfigInfo config = H264Utils.decodeAVCC(stream.getVideoCodecConfigPacket(Long.MAX_VALUE).getData(), 5);
				return config.width + "x" + config.height;
			}
			Thread.sleep(50);
		}
		return null;
	}
}
