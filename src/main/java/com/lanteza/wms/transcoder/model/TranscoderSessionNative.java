/*
 * Loads the transcoder's native libraries once, sets up the native state shared by all sessions,
 * and exposes the native entry points as JNI methods. A static initializer reads transcoder.list
 * and then every other .list file in the native library folder, loading each listed library with
 * System.load. It then builds a shared interface through the factory and passes it three paths. It
 * calls nativeInitialize, stores the hardware JSON on the context server, runs capture setup on
 * capture builds, and notifies the context server. Each native method returns a long and takes
 * holder, array, list or descriptor objects for the native side to work with.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelData;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelDataSingle;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelParams;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioVolume;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureInputVideo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureParamsAudio;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureParamsVideo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceStateInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureTargetVideo;
import com.lanteza.wms.transcoder.capture.TranscoderVideoDecoderCaptureInfo;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerRequest;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative implements ITranscoderSessionNative
{
	/**
	 * Class object used as the logger key in every log call here; CLASSNAME is the text prefix put
	 * on each message.
	 */
	private static final Class<TranscoderSessionNative> CLASS = TranscoderSessionNative.class;
	private static final String CLASSNAME = "TranscoderSessionNative";

	/**
	 * Guard flag read and cleared under doLoadLibLock. Because it is cleared before any loading
	 * starts, the load block never runs a second time in this class, even if that first run
	 * throws.
	 */
	private static boolean doLoadLib = true;
	private static Object doLoadLibLock = new Object();
	/**
	 * The main list file is loaded first. The filter below excludes it, so it is never loaded a
	 * second time with the other .list files.
	 */
	private static final String TRANSCODER_LIST_FILENAME = "transcoder.list";
	private static final String TRANSCODER_LIST_EXTENSION = ".list";
	
	/**
	 * Runs once, when the class is initialized, so every library is loaded before any native
	 * method of an instance can be called.
	 */
	static
	{
		// Becomes true only if the whole load block finishes. An exception from the init block
		// below is not caught there, so it fails class initialization and skips the hardware
		// logging.
		boolean loaded = false;
    	synchronized(doLoadLibLock)
    	{
    		if (doLoadLib)
    		{
    			doLoadLib = false;

				String nativeLibPath = Bootstrap.getNativeLibPath();
				try
				{
					// A missing main list only logs a warning; the folder scan below still runs,
					// so libraries can come from extra list files alone.
					File f = new File(nativeLibPath + "/" + TRANSCODER_LIST_FILENAME);
					if (!f.exists())
					{
						WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME+".loadLibrary: Error loading native libraries: transcoder.list missing: "+nativeLibPath);
					}
					else
					{
						loadListFile(nativeLibPath,f);
					}
					
					// Scans the same folder for additional *.list files, loaded after the main
					// list.
					f = new File(nativeLibPath);
					if (f.exists())
					{
						File[] files = f.listFiles(new FilenameFilter() {
							
							public boolean accept(File folder, String fileName)
							{
								// Lower-casing with Locale.ENGLISH makes the match
								// case-insensitive and independent of the default locale:
								// "Extra.LIST" is accepted, and "Transcoder.List" is rejected as
								// the main file.
								String name = fileName.toLowerCase(Locale.ENGLISH);
								if (name.endsWith(TRANSCODER_LIST_EXTENSION))
								{
									if (name.equals(TRANSCODER_LIST_FILENAME))
										return false;
									else
										return true;
								}
								else
								{
									return false;
								}
							}
						});
						
						// File.listFiles gives no order guarantee, so the order between extra list
						// files depends on the file system. A null result from an I/O error raises
						// an exception that the catch below logs.
						for (File lf : files)
						{
							// A directory whose name ends in .list passes the filter, so it is
							// skipped here.
							if (lf.isDirectory())
								continue;
							
							loadListFile(nativeLibPath,lf);
						}
					}	
					
				}
				catch(Exception e)
				{
					// Any failure while reading lists or scanning lands here and is only logged.
					// The shared native setup below still runs.
					WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME+".loadLibrary: Error loading native libraries: "+nativeLibPath);
				}
				//initialize the native libraries and hardware capabilities shared across all transcoder sessions
				{
					// The NATIVELIBPATH_* constants used below come from ITranscoderSessionNative.
					// The return codes of these setup calls are not checked.
					ITranscoderSessionNative nativeInterface = TranscoderSessionNativeFactory.createTranscoderSessionNative(0);
					// path types: 0 native lib path, 1 QuickSync plugin path, 2 VAAPI plugin path
					nativeInterface.setNativeLibPath(NATIVELIBPATH_BASEPATH,nativeLibPath);
					
					// The context server derives each plugin path from the base native path, so
					// all three paths are set before nativeInitialize is called.
					TranscoderContextServer contextServer = Server.getInstance().getTranscoderContextServer();
					nativeInterface.setNativeLibPath(NATIVELIBPATH_QUICKSYNCPATH,contextServer.resolveQuickSyncPluginPath(nativeLibPath));
					nativeInterface.setNativeLibPath(NATIVELIBPATH_VAAPIPATH,contextServer.resolveVAAPIPluginPath(nativeLibPath));
					nativeInterface.nativeInitialize();
					
					// Holder read after the call. The stored JSON is replaced only when value is
					// non-null; otherwise the context server keeps what it had.
					TranscoderStringByReference hardwareRef = new TranscoderStringByReference();
					nativeInterface.getHardwareInfoJSON(hardwareRef);
					if (hardwareRef.value != null)
					{
						contextServer.setHardwareInfoJSON(hardwareRef.value);
					}
					TranscoderSession.doNativeLogging(nativeInterface);
					
					// Capture hardware is set up only on capture builds. The order is
					// startInit with the shared interface, then inspectHardware, then init.
					if (Bootstrap.isCaptureBuild())
					{
						// The cast to IServer reaches the capture manager. All three calls receive
						// or follow the same shared interface built above.
						TranscoderCaptureManager captureManager = ((IServer)Server.getInstance()).getTranscoderCaptureManager();
						captureManager.startInit(nativeInterface);
						captureManager.inspectHardware();
						captureManager.init();
					}
					
					// Runs on every build, after the hardware JSON and any capture setup are done.
					contextServer.notifyTranscoderHardwareInspection();
				}
				loaded = true;
    		}
    	}
		
		if (loaded)
		{
			// Runs outside the lock. It logs the JSON from the context server only when the
			// property is set; the default is false.
			if (Server.getInstance().getProperties().getPropertyBoolean("transcoderLogHardwareInspection", false))
			{
				String json = Server.getInstance().getTranscoderContextServer().getHardwareInfoJSON();
				WMSLoggerFactory.getLogger(CLASS).info(json);
			}
		}

	}

	/**
	 * Reads a list file line by line in file order and loads each named library, so libraries that
	 * others depend on must be listed first. Surrounding spaces are trimmed, and blank lines and
	 * lines starting with "#" are skipped. A failure on one library is logged, and the remaining
	 * lines are still processed.
	 */
	private static void loadListFile(String nativeLibPath, File f)
	{
		WMSLoggerFactory.getLogger(CLASS).info(CLASSNAME+".loadLibrary: Load transcoder list file: "+f.getAbsolutePath());
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(f));
			String l;
			// If reading fails midway, the outer catch ends the loop. Libraries already loaded
			// stay loaded.
			while ((l = br.readLine()) != null)
			{
				l = l.trim();
				if(l.startsWith("#") || l.length() == 0)
					continue;
				
				String libPath = l;
				// Only a leading "/" counts as absolute. With nativeLibPath "/opt/lib", the line
				// "libx.so" becomes "/opt/lib/libx.so", while "/usr/lib/liby.so" is used
				// unchanged.
				if(!l.startsWith("/"))
					libPath = nativeLibPath + "/" + l;
				
				WMSLoggerFactory.getLogger(CLASS).debug(CLASSNAME+".loadLibrary: " + libPath);
				File libFile = new File(libPath);
				try
				{
					// A missing file is warned about and skipped rather than passed to
					// System.load.
					if(!libFile.exists())
					{
						WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME+".loadLibrary: File is missing: " + libPath);
						continue;
					}

					System.load(libPath);
				}
				catch(Throwable t)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME+".loadLibrary: Native load error: " + libPath, t);
				}
			}
		}
		catch(Throwable t)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME+".loadListFile[read] ",t);
		}
		finally
		{
			// Closes the reader on every path, including after a read failure; a close failure is
			// only logged.
			try
			{
				if (br != null)
					br.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME+".loadListFile[close] ",e);				
			}
		}
	}

	/**
	 * Instances hold no fields. Every native call works only on the ids and objects passed to it.
	 */
	public TranscoderSessionNative()
	{
	}

	/**
	 * pathType takes one of the NATIVELIBPATH_* constants. The static initializer passes base,
	 * QuickSync and VAAPI paths in that order.
	 */
	@Override
	public native long setNativeLibPath(long pathType, String path);

	/**
	 * The JSON comes back through the holder's value field; the static initializer reads that
	 * field after the call and treats null as no data.
	 */
	@Override
	public native long getHardwareInfoJSON(TranscoderStringByReference jsonPropertiesRef);

	@Override
	public native long nativeInitialize();

	@Override
	public native long nativeShutdown();

	/**
	 * Capture manager calls take no context id. Their state is held natively apart from any
	 * transcoder instance.
	 */
	@Override
	public native long captureManagerInit();

	@Override
	public native long captureManagerSetPath(long pathType, String path);

	@Override
	public native long captureManagerInspectHardware();

	@Override
	public native long captureManagerGetHardwareInfoJSON(TranscoderStringByReference jsonPropertiesRef);

	/**
	 * Device ids come back in a native long array. The captureDevice calls below take a
	 * captureManagerDeviceId as their first argument.
	 */
	@Override
	public native long captureManagerGetDeviceIds(TranscoderNativeArrayLong output);

	@Override
	public native long captureManagerShutdown();

	@Override
	public native long captureDeviceGetInfo(long captureManagerDeviceId, long transferFlags,
			TranscoderCaptureDeviceInfo captureDevice);

	@Override
	public native long captureDeviceGetSessionInfo(long captureManagerDeviceId, TranscoderCaptureSessionInfo sessionInfo);

	@Override
	public native long captureDeviceSetActiveState(long captureManagerDeviceId, TranscoderCaptureDeviceStateInfo stateInfo);

	@Override
	public native long captureDeviceResetTimecodeSyncToWallClock(long captureManagerDeviceId);

	/**
	 * Start is the only call given a holder for parameterSessionId. The set, get, save and end
	 * calls take that id as a plain long.
	 */
	@Override
	public native long captureDeviceStartSessionParameterValues(long captureManagerDeviceId,
			TranscoderLongByReference parameterSessionIdRef);

	@Override
	public native long captureDeviceEndSessionParameterValues(long captureManagerDeviceId, long parameterSessionId);

	/**
	 * Values are passed as an array of TranscoderNativeParameterValue. The same shape is used by
	 * the pipeline, decoder and encoder parameter calls below.
	 */
	@Override
	public native long captureDeviceSetParameterValues(long captureManagerDeviceId, long parameterSessionId,
			TranscoderNativeParameterValue[] pv);

	@Override
	public native long captureDeviceGetParameterValues(long captureManagerDeviceId, long parameterSessionId,
			TranscoderNativeParameterValue[] pv);

	@Override
	public native long captureDeviceSaveParameterValues(long captureManagerDeviceId, long parameterSessionId);

	@Override
	public native long captureDeviceSetVideoCaptureParams(long captureManagerDeviceId,
			TranscoderCaptureDeviceCaptureParamsVideo captureParams);

	@Override
	public native long captureDeviceGetVideoFrame(long captureManagerDeviceId, TranscoderNativeVideoFrame frame);

	@Override
	public native long captureDeviceSetVideoCaptureInput(long captureManagerDeviceId,
			TranscoderCaptureDeviceCaptureInputVideo captureParams);

	@Override
	public native long captureDeviceGetVideoCaptureInput(long captureManagerDeviceId,
			TranscoderCaptureDeviceCaptureInputVideo captureParams);

	@Override
	public native long captureDeviceSetVideoCaptureTarget(long captureManagerDeviceId,
			TranscoderCaptureTargetVideo captureTarget);

	@Override
	public native long captureDeviceSetAudioCaptureParams(long captureManagerDeviceId,
			TranscoderCaptureDeviceCaptureParamsAudio captureParams);

	@Override
	public native long captureDeviceSetAudioLevelParams(long captureManagerDeviceId,
			TranscoderCaptureDeviceAudioLevelParams audioLevelParams);

	@Override
	public native long captureDeviceGetAudioLevelData(long captureManagerDeviceId, TranscoderCaptureDeviceAudioLevelData stats);

	@Override
	public native long captureDeviceGetAudioLevelDataLast(long captureManagerDeviceId,
			TranscoderCaptureDeviceAudioLevelDataSingle stats);

	@Override
	public native long captureDeviceSetAudioVolume(long captureManagerDeviceId, TranscoderCaptureDeviceAudioVolume audioVolume);

	/**
	 * Takes no arguments and returns a long. Every per-instance method below takes a
	 * transcoderContextId as its first argument.
	 */
	@Override
	public native long createInstance();

	@Override
	public native long destroyInstance(long transcoderContextId);

	/**
	 * The challenge length comes back in a holder, and setLicenseResponse takes only a length.
	 * Neither signature carries the challenge or response bytes.
	 */
	@Override
	public native long getLicenseChallenge(long transcoderContextId, TranscoderLongByReference challengeLengthRef);

	@Override
	public native long setLicenseResponse(long transcoderContextId, long responseLength);

	@Override
	public native long initInstance(long transcoderContextId);

	/**
	 * Takes input packets as an array and an output list of TranscoderPacket. Encoded frames are
	 * exchanged through a Java List passed into native code.
	 */
	@Override
	public native long vodTranscoderTranscodeFrames(long transcoderContextId,
			TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket[] inputPackets,
			List<TranscoderPacket> encodedFrames);

	@Override
	public native long vodTranscoderGetCodecConfig(long transcoderContextId,
			TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket packet);

	@Override
	public native long thumbnailerGetVideoFrame(long transcoderContextId, ThumbnailerRequest thumbnailerRequest,
			ThumbnailerResponse thumbnailerResponse);

	@Override
	public native long vodEncoderRun(long transcoderContextId);

	/**
	 * implementation and gpuId are plain longs here and in the scaler, decoder and encoder calls;
	 * their meaning is set on the native side.
	 */
	@Override
	public native long videoPipelineCreate(long transcoderContextId, long implementation);

	@Override
	public native long videoPipelineSetGPUID(long transcoderContextId, long gpuId);

	@Override
	public native long videoPipelineSetParameterValues(long transcoderContextId, TranscoderNativeParameterValue[] pv);

	@Override
	public native long videoPipelineGetParameterValues(long transcoderContextId, TranscoderNativeParameterValue[] pv);

	@Override
	public native long videoPipelineApplyParameters(long transcoderContextId);

	@Override
	public native long videoPipelineInitialize(long transcoderContextId);

	@Override
	public native long videoScalerCreate(long transcoderContextId);

	@Override
	public native long videoScalerSetImplementation(long transcoderContextId, long implementation, long gpuId);

	@Override
	public native long videoScalerInitialize(long transcoderContextId);

	/**
	 * Decoder creation takes every codec choice as a long, including fourcc.
	 */
	@Override
	public native long videoDecoderCreate(long transcoderContextId, long decoderType, long codecId, long codecVersion,
			long implementation, long fourcc);

	@Override
	public native long videoDecoderBuffersCreate(long transcoderContextId, long bufferCount);

	@Override
	public native long videoDecoderBufferGetVideoFrame(long transcoderContextId, long bufferId,
			TranscoderNativeVideoFrame frame);

	@Override
	public native long videoDecoderBufferSetOverlayVideoFrame(long transcoderContextId, long overlayIndex,
			TranscoderNativeVideoFrame overlayBuffer);

	@Override
	public native long videoDecoderSetGPUID(long transcoderContextId, long gpuId);

	@Override
	public native long videoDecoderApplyParameters(long transcoderContextId);

	@Override
	public native long videoDecoderSetParameterValues(long transcoderContextId, TranscoderNativeParameterValue[] pv);

	@Override
	public native long videoDecoderGetParameterValues(long transcoderContextId, TranscoderNativeParameterValue[] pv);

	@Override
	public native long videoDecoderInitialize(long transcoderContextId);

	/**
	 * Sample data is passed as a byte array plus offset and size, all as longs, rather than a
	 * sliced copy. The other decode calls follow the same pattern.
	 */
	@Override
	public native long videoDecoderDecodeCodecConfig(long transcoderContextId, byte[] sampleData, long sampleOffset, long sampleSize);

	@Override
	public native long videoDecoderAddFrame(long transcoderContextId, byte[] sampleData, long sampleOffset, long sampleSize,
			long timecode, long frameType);

	/**
	 * Decode takes a buffer id and holders for flags and the decoded timecode; getFrame takes only
	 * the timecode holder.
	 */
	@Override
	public native long videoDecoderDecode(long transcoderContextId, long bufferId, TranscoderLongByReference flagsRef,
			TranscoderLongByReference decodedTimecodeRef);

	@Override
	public native long videoDecoderGetFrame(long transcoderContextId, long bufferId,
			TranscoderLongByReference decodedTimecodeRef);

	@Override
	public native long videoDecoderTransferFrame(long transcoderContextId, long decoderBufferId, long encoderBufferId);

	/**
	 * Start, Single and Done split a decoder-to-encoder transfer. Single adds a bufferIndex that
	 * the one-shot transferFrame lacks.
	 */
	@Override
	public native long videoDecoderTransferFrameStart(long transcoderContextId, long decoderBufferId, long encoderBufferId);

	@Override
	public native long videoDecoderTransferFrameSingle(long transcoderContextId, long decoderBufferId, long encoderBufferId,
			long bufferIndex);

	@Override
	public native long videoDecoderTransferFrameDone(long transcoderContextId, long decoderBufferId, long encoderBufferId);

	@Override
	public native long videoDecoderSetFrameSizeLimits(long transcoderContextId, long maxWidth, long maxHeight, long minWidth,
			long minHeight);

	@Override
	public native long videoDecoderSetCaptureDevice(long transcoderContextId, long captureDeviceId);

	@Override
	public native long videoDecoderGetCaptureInfo(long transcoderContextId, TranscoderVideoDecoderCaptureInfo captureInfo);

	@Override
	public native long videoEncoderBufferSetsCreate(long transcoderContextId, long bufferSetCount);

	/**
	 * The frame size index comes back through a holder. The encoder buffer, crop, rect, padding
	 * and frame calls take that index back as frameSizeIndex.
	 */
	@Override
	public native long videoEncoderBufferAdd(long transcoderContextId, long width, long height,
			long fitMode, long fourcc, long scaleMode,
			TranscoderLongByReference frameSizeIndexRef);

	@Override
	public native long videoEncoderBufferGetVideoFrame(long transcoderContextId, long bufferSetId,
			long frameSizeIndex, TranscoderNativeVideoFrame frame);

	@Override
	public native long videoEncoderBufferSetOverlayVideoFrame(long transcoderContextId, long frameSizeIndex,
			long overlayIndex, TranscoderNativeVideoFrame overlayBuffer);

	/**
	 * Crop, source rect, padding and destination rect each take their values as a long array; the
	 * layout of that array is read natively.
	 */
	@Override
	public native long videoEncoderBufferSetCrop(long transcoderContextId, long frameSizeIndex, long[] params);

	@Override
	public native long videoEncoderBufferSetSourceRect(long transcoderContextId, long frameSizeIndex, long[] params);

	@Override
	public native long videoEncoderBufferSetPadding(long transcoderContextId, long frameSizeIndex, long[] params);

	@Override
	public native long videoEncoderBufferSetDestinationRect(long transcoderContextId, long frameSizeIndex,
			long[] params);

	/**
	 * The encoder id comes back through a holder. Every later videoEncoder call takes it as
	 * encoderId next to the context id.
	 */
	@Override
	public native long videoEncoderAdd(long transcoderContextId, long codecId, long codecVersion, long implementation,
			TranscoderLongByReference encoderIdRef);

	@Override
	public native long videoEncoderSetDefaults(long transcoderContextId, long encoderId, long encoderType, long pal);

	@Override
	public native long videoEncoderSetBitrate(long transcoderContextId, long encoderId, long bitrate);

	@Override
	public native long videoEncoderUpdateBitrate(long transcoderContextId, long encoderId, long bitrate);

	@Override
	public native long videoEncoderSetFrameSize(long transcoderContextId, long encoderId, long width, long height);

	@Override
	public native long videoEncoderSetFrameIndex(long transcoderContextId, long encoderId, long frameIndex);

	@Override
	public native long videoEncoderSetKeyFrameFollow(long transcoderContextId, long encoderId, long keyFrameFollow);

	/**
	 * Frame rate is the only video encoder setting passed as a double; the others are longs.
	 */
	@Override
	public native long videoEncoderSetFrameRate(long transcoderContextId, long encoderId, double frameRate);

	@Override
	public native long videoEncoderSetGPUID(long transcoderContextId, long encoderId, long gpuId);

	@Override
	public native long videoEncoderApplyParameters(long transcoderContextId, long encoderId);

	@Override
	public native long videoEncoderGetParameterValues(long transcoderContextId, long encoderId, TranscoderNativeParameterValue[] pv);

	@Override
	public native long videoEncoderSetParameterValues(long transcoderContextId, long encoderId, TranscoderNativeParameterValue[] pv);

	@Override
	public native long videoEncoderInitialize(long transcoderContextId, long encoderId);

	@Override
	public native long videoEncoderPreprocessFrame(long transcoderContextId, long encoderId,
			long bufferSetId, long frameSizeIndex);

	@Override
	public native long videoEncoderAddFrame(long transcoderContextId, long encoderId, long bufferSetId, long frameSizeIndex,
			long frameType);

	/**
	 * Encoded video packets are exchanged through the list argument, as in
	 * vodTranscoderTranscodeFrames.
	 */
	@Override
	public native long videoEncoderGetEncodedFrames(long transcoderContextId, long encoderId,
			List<TranscoderPacket> videoFrames);

	@Override
	public native long audioDecoderCreate(long transcoderContextId, long decoderType, long codecId,
			long implementation);

	@Override
	public native long audioDecoderApplyParameters(long transcoderContextId);

	@Override
	public native long audioDecoderSetParameterValues(long transcoderContextId, TranscoderNativeParameterValue[] pv);

	@Override
	public native long audioDecoderGetParameterValues(long transcoderContextId, TranscoderNativeParameterValue[] pv);

	@Override
	public native long audioDecoderInitialize(long transcoderContextId);

	@Override
	public native long audioDecoderDecodeCodecConfig(long transcoderContextId, byte[] sampleData, long sampleOffset,
			long sampleSize);

	@Override
	public native long audioDecoderIsFirstFrameDecoded(long transcoderContextId);

	@Override
	public native long audioDecoderDecodeFirstFrame(long transcoderContextId, byte[] sampleData, long sampleOffset,
			long sampleSize);

	@Override
	public native long audioDecoderDecodeFrame(long transcoderContextId, byte[] sampleData, long sampleOffset,
			long sampleSize, long timestamp, long bufferId);

	@Override
	public native long audioDecoderGetAudioFrame(long transcoderContextId, long bufferId,
			TranscoderNativeAudioFrame audioFrame);

	@Override
	public native long audioDecoderUpdateAudioFrame(long transcoderContextId, long bufferId,
			TranscoderNativeAudioFrame audioFrame);

	/**
	 * captureIndex selects the capture slot; flags and timestamp come back through the two
	 * holders.
	 */
	@Override
	public native long audioDecoderCaptureFrame(long transcoderContextId, long captureIndex,
			TranscoderLongByReference flagsRef, TranscoderLongByReference timestampRef);

	@Override
	public native long audioDecoderResetDecodedFrameState(long transcoderContextId);

	/**
	 * Sample rate and channel count each come back through a long holder rather than the return
	 * value.
	 */
	@Override
	public native long audioDecoderGetSampleRate(long transcoderContextId, TranscoderLongByReference sampleRateRef);

	@Override
	public native long audioDecoderGetChannels(long transcoderContextId, TranscoderLongByReference channelsRef);

	@Override
	public native long audioDecoderSetCaptureDevice(long transcoderContextId, long captureDeviceId);

	@Override
	public native long audioDecoderAddAudioResampler(long transcoderContextId, TranscoderNativeAudioResamplerParameters params);

	@Override
	public native long audioDecoderBuffersCreate(long transcoderContextId, long bufferCount);

	@Override
	public native long audioDecoderBuffersAllocate(long transcoderContextId, long frameBufferSize, long channels,
			long sampleRate);

	/**
	 * The audio encoder index comes back through a holder. Later audioEncoder calls take it as
	 * encoderIndex.
	 */
	@Override
	public native long audioEncoderAdd(long transcoderContextId, long codecId, long sampleFormat,
			TranscoderLongByReference encoderIndexRef);

	@Override
	public native long audioEncoderSetSampleRate(long transcoderContextId, long encoderIndex, long value);

	@Override
	public native long audioEncoderSetChannels(long transcoderContextId, long encoderIndex, long value);

	/**
	 * Quality is passed as a double, unlike the long sample rate, channels and bitrate.
	 */
	@Override
	public native long audioEncoderSetQuality(long transcoderContextId, long encoderIndex, double value);

	@Override
	public native long audioEncoderSetBitrate(long transcoderContextId, long encoderIndex, long value);

	@Override
	public native long audioEncoderApplyParameters(long transcoderContextId, long encoderIndex);

	@Override
	public native long audioEncoderSetParameterValues(long transcoderContextId, long encoderIndex,
			TranscoderNativeParameterValue[] pv);

	@Override
	public native long audioEncoderGetParameterValues(long transcoderContextId, long encoderIndex,
			TranscoderNativeParameterValue[] pv);

	@Override
	public native long audioEncoderInitialize(long transcoderContextId, long encoderIndex);

	/**
	 * Codec config headers and encoded frames are exchanged through the supplied lists.
	 */
	@Override
	public native long audioEncoderGetHeaders(long transcoderContextId, long encoderIndex,
			List<TranscoderPacket> audioCodecConfig);

	@Override
	public native long audioEncoderAddSampleBuffer(long transcoderContextId, long encoderIndex, long bufferIndex,
			List<TranscoderPacket> encodedFrames);

	@Override
	public native long audioEncoderAddAudioResampler(long transcoderContextId, long encoderIndex,
			TranscoderNativeAudioResamplerParameters params);

	/**
	 * Log statements for the given context are exchanged through the supplied list.
	 */
	@Override
	public native long getLogStatements(long transcoderContextId, List<TranscoderLogStatement> logStatements);

}
