/*
 * Tracks the capture devices reported by the native transcoder layer and links each one to the
 * encoder stream sessions that publish from it. startInit must run first, because it stores the
 * native interface that every other call uses. init then reads the device ids and per-device info
 * into holders kept in deviceInfos. Device start and stop requests go to a single-thread executor,
 * and the caller blocks until that thread finishes, so these transitions run one at a time. The
 * holder map, each holder's session list and its running flag are guarded by lock, and an encoder
 * stream can be attached only to a device whose capture is running.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamSession;
import com.lanteza.wms.transcoder.model.ITranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeArrayLong;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderStringByReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * getInstance returns the instance held by the server, and each instance has one native interface
 * and one executor.
 */
public class TranscoderCaptureManager
{
	private static final Class<TranscoderCaptureManager> CLASS = TranscoderCaptureManager.class;
	private static final String CLASSNAME = "TranscoderCaptureManager";

	/**
	 * Holds one device's state. running is set and cleared by the internal start and stop methods
	 * while they hold lock. sessions holds the encoder streams that startEncoderStream attached
	 * and closeEncoderStream has not yet removed.
	 */
	public class CaptureDeviceHolder
	{
		public long deviceId = 0;
		public TranscoderCaptureDeviceInfo deviceInfo = null;
		public List<TranscoderEncoderStreamSession> sessions = null;
		public boolean running = false;

		public CaptureDeviceHolder(long deviceId, TranscoderCaptureDeviceInfo deviceInfo)
		{
			// The list is created here, so getSessionCount and the session methods never see null.
			this.sessions = new ArrayList<TranscoderEncoderStreamSession>();
			this.deviceId = deviceId;
			this.deviceInfo = deviceInfo;
		}

		public boolean isRunning()
		{
			return this.running;
		}

		public int getSessionCount()
		{
			return this.sessions.size();
		}
		
		public long getImplementation()
		{
			return this.deviceInfo.implementation;
		}
	};

	/**
	 * Carries one start or stop request to the executor thread. The caller sets deviceId and
	 * either restartIfRunning or force after construction and before submitting, then waits on
	 * this object until done is true and reads success.
	 */
	public class CaptureDeviceRunner implements Runnable
	{
		private TranscoderCaptureManager captureManager = null;
		private int command = RUNNER_COMMAND_DEVICE_UNKNOWN;
		// device start
		private long deviceId = -1;
		private boolean restartIfRunning = false;
		// device stop
		private boolean force = false;
		// reply
		private boolean success = false;
		/**
		 * Set only in the finally block of run, so a waiting caller wakes even if the internal
		 * method throws; success then stays false.
		 */
		private boolean done = false;
		
		public CaptureDeviceRunner(TranscoderCaptureManager captureManager, int command)
		{
			this.captureManager = captureManager;
			this.command = command;
		}

		@Override
		public void run()
		{
			try
			{
				switch(command)
				{
					case RUNNER_COMMAND_DEVICE_START:
						this.success = captureManager.deviceCaptureStartInternal(deviceId, restartIfRunning);
						break;
					case RUNNER_COMMAND_DEVICE_STOP:
						this.success = captureManager.deviceCaptureStopInternal(deviceId, force);
						break;
					// An unknown command leaves success false.
					default:
						break;
				}
			}
			finally
			{
				// done is set and notify is called under the same monitor the caller waits on. The
				// caller therefore either sees done as true before it waits or is woken by notify,
				// so the signal is never missed.
				synchronized(this)
				{
					this.done = true;
					this.notify();
				}
			}
		}
	};

	/**
	 * Command codes for CaptureDeviceRunner. RUNNER_COMMAND_DEVICE_UNKNOWN is the runner's default
	 * and does nothing.
	 */
	public static final int RUNNER_COMMAND_DEVICE_UNKNOWN = 0;
	public static final int RUNNER_COMMAND_DEVICE_START = 1;
	public static final int RUNNER_COMMAND_DEVICE_STOP = 2;

	/**
	 * Slot indices passed to captureManagerSetPath in startInit.
	 */
	public static final int PATHINDEX_CONFIGHOME = 0;
	public static final int PATHINDEX_APPHOME = 1;
	public static final int PATHINDEX_NATIVELIB = 2;

	/**
	 * Null until startInit runs; almost every other method dereferences it.
	 */
	private ITranscoderSessionNative transcoderSessionNative = null;
	/**
	 * Stays "{}" until inspectHardware gets a non-null string back from native code.
	 */
	private String captureInfoJSON = "{}";
	/**
	 * Replaced in init. An empty array means no holders are created.
	 */
	private long[] deviceIds = new long[0];
	/**
	 * Guards deviceInfos and, through it, each holder's sessions and running flag.
	 */
	private Object lock = new Object();

	// device id -> CaptureDeviceHolder
	private Map<Long, CaptureDeviceHolder> deviceInfos = new HashMap<Long, CaptureDeviceHolder>();
	/**
	 * With a single thread, device start and stop requests queue and run one after another, never
	 * at the same time.
	 */
	private ExecutorService executorPool = Executors.newSingleThreadExecutor();

	public TranscoderCaptureManager()
	{
	}

	//=================================================================================
	
	public void startInit(ITranscoderSessionNative transcoderSessionNative)
	{
		// The interface is stored before the try, so it is kept even if the native init or a path
		// call throws. A failure partway through leaves the later paths unset and is only logged.
		this.transcoderSessionNative = transcoderSessionNative;
		
		try
		{
			this.transcoderSessionNative.captureManagerInit();
			TranscoderSession.doNativeLogging(this.transcoderSessionNative);

			// getServerHome(2) is sent under PATHINDEX_CONFIGHOME and getServerHome(1) under
			// PATHINDEX_APPHOME.
			String configHome = Bootstrap.getServerHome(2);
			this.transcoderSessionNative.captureManagerSetPath(PATHINDEX_CONFIGHOME, configHome);
			
			String appHome = Bootstrap.getServerHome(1);
			this.transcoderSessionNative.captureManagerSetPath(PATHINDEX_APPHOME, appHome);

			String nativeLibPath = Bootstrap.getNativeLibPath();
			this.transcoderSessionNative.captureManagerSetPath(PATHINDEX_NATIVELIB, nativeLibPath);
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".create ", exc);
		}
		
	}
	
	public static TranscoderCaptureManager getInstance()
	{
		return Server.getInstance().getTranscoderCaptureManager();
	}

	//=================================================================================

	public void inspectHardware()
	{
		// Runs the hardware scan first, then reads the hardware JSON. A null result keeps the
		// previous value, and any exception is logged with captureInfoJSON left unchanged.
		try
		{
			this.transcoderSessionNative.captureManagerInspectHardware();

			TranscoderStringByReference sbr = new TranscoderStringByReference();
			this.transcoderSessionNative.captureManagerGetHardwareInfoJSON(sbr);
			if (sbr.value != null)
				this.captureInfoJSON = sbr.value;

			TranscoderSession.doNativeLogging(this.transcoderSessionNative);
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".inspectHardware ", exc);
		}
	}
	
	/**
	 * Works in two phases: fetch the id list, then query the info for each id. If the id fetch
	 * throws, deviceIds keeps its previous value and the loop still runs over it. A failure for
	 * one device is logged with that id and the total count, and only that device is skipped. A
	 * repeat call replaces the holder for an existing id with a fresh one, which has an empty
	 * session list and running set to false.
	 */
	public void init()
	{
		try
		{
			TranscoderNativeArrayLong tnal = new TranscoderNativeArrayLong();
			this.transcoderSessionNative.captureManagerGetDeviceIds(tnal);
			TranscoderSession.doNativeLogging(this.transcoderSessionNative);
			if (tnal.value != null)
				this.deviceIds = tnal.value;
			else
				this.deviceIds = new long[0];
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".init[ids] ", exc);
		}

		for (long deviceId: this.deviceIds)
		{
			try
			{
				TranscoderCaptureDeviceInfo deviceInfo = new TranscoderCaptureDeviceInfo();
				// The second argument is passed as 0.
				this.transcoderSessionNative.captureDeviceGetInfo(deviceId, 0, deviceInfo);
				// The info is fetched outside the lock; only the map insert is locked.
				synchronized(lock)
				{
					this.deviceInfos.put(new Long(deviceId), new CaptureDeviceHolder(deviceId, deviceInfo));
				}
			}
			catch (Exception exc)
			{
				WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".init[deviceInfo:" + deviceId + "," + this.deviceIds.length + "] ", exc);
			}
		}
	}

	// returns null if deviceId is not found
	public TranscoderCaptureDeviceInfo getDeviceInfo(long deviceId)
	{
		TranscoderCaptureDeviceInfo deviceInfo = null;
		synchronized(lock)
		{
			CaptureDeviceHolder deviceHolder = this.deviceInfos.get(new Long(deviceId));  
			if (deviceHolder != null)
				deviceInfo = deviceHolder.deviceInfo;
		}
		return deviceInfo;
	}
	
	/**
	 * True only for ids that init registered, not for every id the native layer knows.
	 */
	public boolean isValidDeviceId(long deviceId)
	{
		boolean hasDevice = false;
		synchronized(lock)
		{
			hasDevice = this.deviceInfos.containsKey(new Long(deviceId));  
		}
		return hasDevice;
	}

	/**
	 * Checks membership under lock but makes the native call outside it, so the device table is
	 * not held during the call. Returns null for an unknown id; otherwise returns an object filled
	 * by the native call.
	 */
	public TranscoderCaptureSessionInfo getDeviceSessionInfo(long deviceId)
	{
		TranscoderCaptureSessionInfo captureSessionInfo = null;
		boolean hasDevice = false;
		synchronized(lock)
		{
			hasDevice = this.deviceInfos.containsKey(new Long(deviceId));  
		}
		if (hasDevice)
		{
			captureSessionInfo = new TranscoderCaptureSessionInfo();
			this.transcoderSessionNative.captureDeviceGetSessionInfo(deviceId, captureSessionInfo);
			TranscoderSession.doNativeLogging(this.transcoderSessionNative);
		}
		return captureSessionInfo;
	}

	/**
	 * The returned object is created empty and is never passed to the native call. A non-null
	 * result only tells the caller that the device id was known and the reset was requested.
	 */
	public TranscoderCaptureSessionInfo resetTimecodeSyncToWallClock(long deviceId)
	{
		TranscoderCaptureSessionInfo captureSessionInfo = null;
		boolean hasDevice = false;
		synchronized(lock)
		{
			hasDevice = this.deviceInfos.containsKey(new Long(deviceId));  
		}
		if (hasDevice)
		{
			captureSessionInfo = new TranscoderCaptureSessionInfo();
			this.transcoderSessionNative.captureDeviceResetTimecodeSyncToWallClock(deviceId);
			TranscoderSession.doNativeLogging(this.transcoderSessionNative);
		}
		return captureSessionInfo;
	}
	
	/**
	 * No device lookup or running check is done here; the id goes straight to native code, the
	 * same as for the audio parameters below.
	 */
	public void setDeviceCaptureParamsVideo(long deviceId, TranscoderCaptureDeviceCaptureParamsVideo captureParamsVideo)
	{
		this.transcoderSessionNative.captureDeviceSetVideoCaptureParams(deviceId, captureParamsVideo);
		TranscoderSession.doNativeLogging(this.transcoderSessionNative);
	}

	public void setDeviceCaptureParamsAudio(long deviceId, TranscoderCaptureDeviceCaptureParamsAudio captureParamsAudio)
	{
		this.transcoderSessionNative.captureDeviceSetAudioCaptureParams(deviceId, captureParamsAudio);
		TranscoderSession.doNativeLogging(this.transcoderSessionNative);
	}
	
	/**
	 * Returns a copy taken under lock, so callers can iterate it while other threads add or remove
	 * sessions. An unknown id gives an empty list, never null.
	 */
	public List<TranscoderEncoderStreamSession> getDeviceEncoderStreamSessions(long deviceId)
	{
		List<TranscoderEncoderStreamSession> encoderStreamSessions = new ArrayList<TranscoderEncoderStreamSession>();
		Long lDeviceId = new Long(deviceId);
		synchronized(lock)
		{
			CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
			if (deviceHolder == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".getDeviceEncoderStreamSessions["+deviceId+"]: Device not found");
			}
			else
			{
				encoderStreamSessions.addAll(deviceHolder.sessions);
			}
		}
		return encoderStreamSessions;
	}

	/**
	 * Removes the session under lock, then closes its publisher outside the lock. Returns true
	 * only when this call removed the session, so a second close of the same session returns false
	 * and does not close the publisher again. If closing the publisher fails, the failure is
	 * logged and the result is still true.
	 */
	public boolean closeEncoderStream(TranscoderEncoderStreamSession encoderSession)
	{
		boolean success = false;
		long deviceId = encoderSession.getDeviceId();
		Long lDeviceId = new Long(deviceId);
		boolean removed = false;
		synchronized(lock)
		{
			CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
			if (deviceHolder == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".closeEncoderStream["+deviceId+"]: Device not found");
			}
			else
			{
				if (!deviceHolder.sessions.contains(encoderSession))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".closeEncoderStream["+deviceId+"]: Stream not found");
				}
				else
				{
					deviceHolder.sessions.remove(encoderSession);
					success = removed = true;
				}
			}
		}
		if (removed)
		{
			try
			{
				Publisher publisher = encoderSession.getPublisher();
				if (publisher != null)
					publisher.close();
			}
			catch (Exception exc)
			{
				WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".closeEncoderStream["+deviceId+"]: ", exc);
			}
		}
		return success;
	}

	/**
	 * Creates the publisher and stream before taking the lock, then attaches the session only if
	 * the device exists and its capture is running. Otherwise it closes the publisher and returns
	 * null. On success the stream is tagged with its name and device id and published under the
	 * name plus "_root", so streamName "cam1" publishes as "cam1_root".
	 */
	public TranscoderEncoderStreamSession startEncoderStream(long deviceId, IApplicationInstance appInstance, String streamName)
	{
		TranscoderEncoderStreamSession encoderSession = null;
		Long lDeviceId = new Long(deviceId);
		boolean success = false;

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.createStream();
		IMediaStream mediaStream = publisher.getStream();
		
		synchronized(lock)
		{
			CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
			if (deviceHolder == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".startEncoderStream["+deviceId+"]: Device not found");
			}
			else
			{
				if (!deviceHolder.isRunning())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".startEncoderStream["+deviceId+"]: Capture not running");
				}
				else
				{
					encoderSession = new TranscoderEncoderStreamSession(deviceId, publisher);
					// Adding the session under lock makes the session count nonzero, which
					// deviceCaptureStopInternal uses to refuse a stop without force.
					deviceHolder.sessions.add(encoderSession);
					success = true;
				}
			}
		}
		if (success)
		{
			TranscoderEncoderStreamInfo transcoderEncoderStreamInfo = new TranscoderEncoderStreamInfo();
			transcoderEncoderStreamInfo.setStreamName(streamName);
			transcoderEncoderStreamInfo.setCaptureDeviceId(deviceId);
			// The stream info is attached before publish is called.
			mediaStream.setTranscoderEncoderStreamInfo(transcoderEncoderStreamInfo);

			publisher.publish(streamName + "_root");
			// The returned player is not used here.
			mediaStream.getPlayer();

			// Packetizers are set up only for live streams.
			if (mediaStream instanceof MediaStreamLive)
			{
				((MediaStreamLive)mediaStream).initPacketizers();
			}
		}
		else
		{
			try
			{
				if (publisher != null)
					publisher.close();
			}
			catch (Exception exc)
			{
				WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".closeEncoderStream["+deviceId+"]: ", exc);
			}
			
		}
		
		return encoderSession;
	}

	//=================================================================================
	
	public boolean isDeviceStreamRunning(long deviceId)
	{
		// Counts the attached encoder sessions, whatever the capture state. The result is true
		// only when there is at least one session, and false for an unknown id.
		Long lDeviceId = new Long(deviceId);
		boolean running = false;
		synchronized(lock)
		{
			CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
			if (deviceHolder != null)
			{
				int streamSessionCount = deviceHolder.sessions.size();
				running = streamSessionCount > 0;
			}
		}
		return running;
	}
	
	/**
	 * Reads the running flag kept by the internal start and stop methods. Unknown ids give false.
	 */
	public boolean isDeviceCaptureRunning(long deviceId)
	{
		Long lDeviceId = new Long(deviceId);
		boolean running = false;
		synchronized(lock)
		{
			CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
			if (deviceHolder != null)
			{
				running = deviceHolder.isRunning();
			}
		}
		return running;
	}

	/**
	 * Runs deviceCaptureStartInternal on the executor thread and blocks until it finishes.
	 * Interrupts are swallowed and the wait loop continues, so the call returns only once done is
	 * true. It must not be called from the executor thread, because the wait would block the only
	 * thread that can run the queued task.
	 */
	public boolean deviceCaptureStart(long deviceId, boolean restartIfRunning)
	{
		CaptureDeviceRunner captureDeviceRunner = new CaptureDeviceRunner(this, RUNNER_COMMAND_DEVICE_START);
		captureDeviceRunner.deviceId = deviceId;
		captureDeviceRunner.restartIfRunning = restartIfRunning;
		
		executorPool.execute(captureDeviceRunner);
		synchronized(captureDeviceRunner)
		{
			while (!captureDeviceRunner.done)
			{
				try
				{
					captureDeviceRunner.wait();
				}
				catch (Exception exc)
				{
				}
			}
		}
		return captureDeviceRunner.success;
	}

	/**
	 * Holds lock for the whole transition, so no other thread can change the state between the
	 * checks and the native call. If the device is running and restartIfRunning is false, it
	 * returns true with no native call. Otherwise it sets capture active, and only a zero status
	 * marks the device running and returns true. With restartIfRunning, a running device is first
	 * stopped without force. Java monitors are reentrant, so the nested lock in the stop method
	 * does not block.
	 */
	public boolean deviceCaptureStartInternal(long deviceId, boolean restartIfRunning)
	{
		Long lDeviceId = new Long(deviceId);
		boolean success = false;
		synchronized(lock)
		{
			CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
			if (restartIfRunning && deviceHolder.isRunning())
			{
				// already on the executor thread, so stop directly
				deviceCaptureStopInternal(deviceId, false);
			}
			
			// When restartIfRunning is true this branch is never taken, so the native activation
			// always follows a restart.
			if (deviceHolder.isRunning() && !restartIfRunning)
			{
				success = true;
			}
			else
			{
				TranscoderCaptureDeviceStateInfo captureDeviceStateInfo = new TranscoderCaptureDeviceStateInfo();
				captureDeviceStateInfo.state = ITranscoderSessionNative.CAPTUREDEVICE_ACTIVESTATE_ACTIVE;
				this.transcoderSessionNative.captureDeviceSetActiveState(deviceId, captureDeviceStateInfo);
				TranscoderSession.doNativeLogging(this.transcoderSessionNative);

				if (captureDeviceStateInfo.status != 0)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".deviceCaptureStart["+deviceId+"]: captureDeviceSetActiveState failed: "+captureDeviceStateInfo.status);
				}
				else
				{
					deviceHolder.running = true;
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Uses the same blocking hand-off as deviceCaptureStart and queues on the same single thread,
	 * so start and stop requests run in the order they were submitted.
	 */
	public boolean deviceCaptureStop(long deviceId, boolean force)
	{
		CaptureDeviceRunner captureDeviceRunner = new CaptureDeviceRunner(this, RUNNER_COMMAND_DEVICE_STOP);
		captureDeviceRunner.deviceId = deviceId;
		captureDeviceRunner.force = force;
		
		executorPool.execute(captureDeviceRunner);
		synchronized(captureDeviceRunner)
		{
			while (!captureDeviceRunner.done)
			{
				try
				{
					captureDeviceRunner.wait();
				}
				catch (Exception exc)
				{
				}
			}
		}
		return captureDeviceRunner.success;
	}

	/**
	 * Runs under lock. A device that is not running counts as stopped and returns true. With
	 * sessions attached and force false, it refuses and returns false; for example, two open
	 * sessions log a count of 2. With force true the sessions stay in the holder's list, and only
	 * the running flag is cleared.
	 */
	public boolean deviceCaptureStopInternal(long deviceId, boolean force)
	{
		Long lDeviceId = new Long(deviceId);
		boolean success = false;
		synchronized(lock)
		{
			CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);
			if (!deviceHolder.isRunning())
			{
				success = true;
			}
			else if (deviceHolder.getSessionCount() > 0 && !force)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".deviceCaptureStop["+deviceId+"]: Cannot stop capture sessions running: " + deviceHolder.getSessionCount());
			}
			else
			{
				// Unlike the start path, state is not set here, so the native call receives the
				// state that a fresh info object holds.
				TranscoderCaptureDeviceStateInfo captureDeviceStateInfo = new TranscoderCaptureDeviceStateInfo();
				this.transcoderSessionNative.captureDeviceSetActiveState(deviceId, captureDeviceStateInfo);
				TranscoderSession.doNativeLogging(this.transcoderSessionNative);

				// A nonzero status leaves running true and returns false.
				if (captureDeviceStateInfo.status != 0)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".deviceCaptureStop["+deviceId+"]: captureDeviceSetActiveState failed: "+captureDeviceStateInfo.status);
				}
				else
				{
					deviceHolder.running = false;
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Returns null when capture is not running. Otherwise the width and height are set on the
	 * frame before the native call fills it, so native code receives the requested size.
	 */
	public TranscoderNativeVideoFrame getDeviceVideoFrame(long deviceId, int width, int height)
	{
		Long lDeviceId = new Long(deviceId);
		TranscoderNativeVideoFrame videoFrame = null;
		CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
		if (deviceHolder.isRunning())
		{
			videoFrame = new TranscoderNativeVideoFrame();
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			this.transcoderSessionNative.captureDeviceGetVideoFrame(deviceId, videoFrame);
			TranscoderSession.doNativeLogging(this.transcoderSessionNative);
		}
		return videoFrame;
	}

	/**
	 * Returns null when capture is not running; otherwise returns an object filled by native code.
	 */
	public TranscoderCaptureDeviceCaptureInputVideo getDeviceInputVideo(long deviceId)
	{
		Long lDeviceId = new Long(deviceId);
		TranscoderCaptureDeviceCaptureInputVideo captureDeviceInputVideo = null;
		CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
		if (deviceHolder.isRunning())
		{
			captureDeviceInputVideo = new TranscoderCaptureDeviceCaptureInputVideo();
			this.transcoderSessionNative.captureDeviceGetVideoCaptureInput(deviceId, captureDeviceInputVideo);
			TranscoderSession.doNativeLogging(this.transcoderSessionNative);
		}
		return captureDeviceInputVideo;
	}

	/**
	 * True only when capture is running and the native call returns 0. A stopped device gets no
	 * native call.
	 */
	public boolean setDeviceInputVideo(long deviceId, TranscoderCaptureDeviceCaptureInputVideo captureDeviceInputVideo)
	{
		Long lDeviceId = new Long(deviceId);
		boolean success = false;
		CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
		if (deviceHolder.isRunning())
		{
			long err = this.transcoderSessionNative.captureDeviceSetVideoCaptureInput(deviceId, captureDeviceInputVideo);
			if (err == 0)
				success = true;
			TranscoderSession.doNativeLogging(this.transcoderSessionNative);
		}
		return success;
	}

	/**
	 * No running check is done: the target is sent whatever the capture state, and 0 from native
	 * code means success.
	 */
	public boolean setDeviceVideoCaptureTarget(long deviceId, TranscoderCaptureTargetVideo deviceTarget)
	{
		boolean success = false;
		long err = this.transcoderSessionNative.captureDeviceSetVideoCaptureTarget(deviceId, deviceTarget);
		if (err == 0)
			success = true;
		TranscoderSession.doNativeLogging(this.transcoderSessionNative);
		return success;
	}

	/**
	 * Native code fills the caller's object. The result is true only when capture is running and
	 * the native call returns 0; in any other case the object is not written here.
	 */
	public boolean getDeviceAudioLevelLast(long deviceId, TranscoderCaptureDeviceAudioLevelDataSingle audioLevelDataSingle)
	{
		Long lDeviceId = new Long(deviceId);
		boolean success = false;
		CaptureDeviceHolder deviceHolder = this.deviceInfos.get(lDeviceId);  
		if (deviceHolder.isRunning())
		{
			long err = this.transcoderSessionNative.captureDeviceGetAudioLevelDataLast(deviceId, audioLevelDataSingle);
			if (err == 0)
				success = true;
			TranscoderSession.doNativeLogging(this.transcoderSessionNative);
		}
		return success;
	}

	/**
	 * Lets other code run the native logging step that this class runs after each native call.
	 */
	public void doLog()
	{
		TranscoderSession.doNativeLogging(this.transcoderSessionNative);
	}

	/**
	 * Shuts down native code first, then the executor. Each step has its own try, so a native
	 * failure does not leave the executor running. Once the executor is shut down, execute rejects
	 * further deviceCaptureStart or deviceCaptureStop requests.
	 */
	public void shutdown()
	{
		try
		{
			if (this.transcoderSessionNative != null)
			{
				this.transcoderSessionNative.captureManagerShutdown();
				TranscoderSession.doNativeLogging(this.transcoderSessionNative);
			}
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".shutdown[native] ", exc);
		}

		try
		{
			executorPool.shutdown();
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".shutdown[executor] ", exc);
		}
	}
	
	// access

	public String getCaptureInfoJSON()
	{
		return this.captureInfoJSON;
	}

	public ITranscoderSessionNative getTranscoderSessionNative()
	{
		return this.transcoderSessionNative;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes made by callers affect this manager.
	 */
	public long[] getDeviceIds()
	{
		return this.deviceIds;
	}

	//=================================================================================
	//=================================================================================
	public TranscoderCaptureParameterSession createParameterSession(long deviceId)
	{
		// Looks up the holder under lock, then asks native code for a parameter session outside
		// the lock. err starts at -1, so a call that throws yields null. A session is built only
		// for status 0 and a native id above 0, and it carries the device's implementation value.
		// Unknown devices also get null.
		TranscoderCaptureParameterSession parameterSession = null;
		
		Long lDeviceId = new Long(deviceId);
		CaptureDeviceHolder deviceHolder = null;

		synchronized(lock)
		{
			deviceHolder = this.deviceInfos.get(lDeviceId);  
		}
		
		if (deviceHolder != null)
		{
			TranscoderLongByReference nativeSessionIdByRef = new TranscoderLongByReference();
			long err = -1;
			try 
			{
				err = getTranscoderSessionNative().captureDeviceStartSessionParameterValues(deviceId, nativeSessionIdByRef);
			} 
			catch (Exception exc) 
			{
				WMSLoggerFactory.getLogger(CLASS).error("TranscoderCaptureManager.close: ",  exc);
			}
			if (err == 0 && nativeSessionIdByRef.value > 0)
			{
				parameterSession = new TranscoderCaptureParameterSession(this, deviceId, deviceHolder.getImplementation(), nativeSessionIdByRef.value);
			}
		}
		
		return parameterSession;
	}

	//=================================================================================
}
