/*
 * Declares the Java-side contract for a native transcoding layer. It holds shared constants for
 * codec buffer sizes, decode-result bits, H.264 identifiers, library-path slots and capture-device
 * settings, plus method signatures that all return a long. Work is addressed by ids: capture
 * devices by deviceId, and transcoder instances by instanceId, whose encoders, buffers and frame
 * sizes are further picked by encoderId, bufferId, bufferSetId and frameSizeIndex. Results other
 * than the return value are passed back in caller-supplied holders, frames and lists. Some ids
 * written by one call, such as encoderId or a parameter sessionId, are the arguments that later
 * calls take.
 */
package com.lanteza.wms.transcoder.model;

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
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerRequest;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerResponse;

import java.util.List;

/**
 * Fields declared in an interface are implicitly public, static and final, so every constant below
 * is a compile-time constant; code that uses one must be rebuilt to see a changed value.
 */
public interface ITranscoderSessionNative
{
	/**
	 * Follows a rename of the interface automatically, unlike CLASSNAME below.
	 */
	Class<ITranscoderSessionNative> CLASS = ITranscoderSessionNative.class;
	/**
	 * A plain literal that does not follow a rename of the interface, so it must be edited by hand
	 * to stay equal to CLASS.getSimpleName().
	 */
	String CLASSNAME = "ITranscoderSessionNative";

	// Transcoder session parameters
    final static long AAC_SAMPLEBUFFER_SIZE = 1024;
    /**
     * Together with the AAC value above, these are fixed per-codec sizes typed long: AAC uses
     * 1024, MP3 and Opus use 5760, and the G.711, Speex, AC-3 and Vorbis entries share 2048.
     */
    final static long MP3_SAMPLEBUFFER_SIZE = 5760;
    final static long G711_SAMPLEBUFFER_SIZE = 2048;
    final static long SPEEX_SAMPLEBUFFER_SIZE = 2048;
    final static long AC3_SAMPLEBUFFER_SIZE = 2048;
    final static long VORBIS_SAMPLEBUFFER_SIZE = 2048;
    final static long OPUS_SAMPLEBUFFER_SIZE = 5760;
    
    // decoder definitions
	final static long CODEC_IMPL_DEFAULT = 0;
	
	/**
	 * Values 0 and 1 split decoders into compressed-input and capture-input kinds. The audio pair
	 * below reuses the same two values, so a value alone does not tell which media type it was
	 * meant for.
	 */
	final static long VIDEO_DECODER_TYPE_COMPRESSED = 0;
	final static long VIDEO_DECODER_TYPE_CAPTURE = 1;

	final static long AUDIO_DECODER_TYPE_COMPRESSED = 0;
	final static long AUDIO_DECODER_TYPE_CAPTURE = 1;
	
	/**
	 * Each result code is a distinct power of two, from 1 through 64, so several can be OR-ed into
	 * one long and tested separately with a bitwise AND. For example, 1 | 4 = 5 has FRAMEDONE and
	 * FRAMEVALID set, while 5 & FRAMEERROR is 0.
	 */
	final static long DECODERESULT_FRAMEDONE = 1;
	final static long DECODERESULT_FRAMEREADY = 2;
	final static long DECODERESULT_FRAMEVALID = 4;
	final static long DECODERESULT_FRAMESKIP = 8;
	final static long DECODERESULT_FRAMEERROR = 16;
	final static long DECODERESULT_SEQHEADER = 32;
	final static long DECODERESULT_ERROR = 64;
	
	// H264 Codec identifiers
	final static long H264_BASELINE 			= 0;
	/**
	 * Identifiers run without gaps from H264_BASELINE at 0 to H264_SILVERLIGHT at 26. One added in
	 * sequence after it must also move the end marker below.
	 */
	final static long H264_CIF	 				= 1;
	final static long H264_MAIN 				= 2;
	final static long H264_SVCD 				= 3;
	final static long H264_D1 					= 4;
	final static long H264_HIGH 				= 5;
	final static long H264_DVD 					= 6;
	final static long H264_HD_DVD 				= 7;
	final static long H264_BD 					= 8;
	final static long H264_BD_HDMV 				= 9;
	final static long H264_PSP 					= 10;
	final static long H264_HDTV_720p 			= 11;
	final static long H264_HDTV_1080i 			= 12;
	final static long H264_iPOD 				= 13;
	final static long H264_AVCHD 				= 14;
	final static long H264_iPOD_640x480 		= 15;
	final static long H264_1SEG 				= 16;
	final static long H264_INTRA_HIGH_10 		= 17;
	final static long H264_INTRA_CLASS_50 		= 18;
	final static long H264_INTRA_CLASS_100 		= 19;
	final static long H264_PSP_480x270 			= 20;
	final static long H264_PSP_640x480 			= 21;
	final static long H264_DIVX 				= 22;
	final static long H264_FLASH_LOWRES 		= 23;
	final static long H264_FLASH_HIGHRES 		= 24;
	final static long H264_3GP 					= 25;
	final static long H264_SILVERLIGHT 			= 26;

	/**
	 * One past the last sequential identifier: 26 + 1 = 27, so the sequential ids fill the
	 * half-open range 0 up to but not including 27.
	 */
	final static long H264_LAST_H264_TYPE 		= H264_SILVERLIGHT + 1;
	/**
	 * Sits outside the sequential range because 64 >= 27, so a range check against
	 * H264_LAST_H264_TYPE alone would reject it.
	 */
	final static long H264_HD_DVD_BD_MV 		= 64;
    
	
	/**
	 * Three library path slots numbered 0 to 2. They are int while setNativeLibPath takes a long
	 * id, and an int widens to long without a cast.
	 */
	final static int NATIVELIBPATH_BASEPATH 	= 0;
	final static int NATIVELIBPATH_QUICKSYNCPATH 	= 1;
	final static int NATIVELIBPATH_VAAPIPATH 		= 2;
	
	// Capture Devices
	final static int CAPTUREDEVICE_ACTIVESTATE_ACTIVE = 1;


	// Capture Device Capture
	final static int CAPTUREDEVICE_CAPTURE_PIXELFORMAT_UNKNOWN = 0;
	/**
	 * Pixel formats start from 0 for unknown, so a zeroed field reads as unknown rather than as
	 * either YUV depth.
	 */
	final static int CAPTUREDEVICE_CAPTURE_PIXELFORMAT_YUV8BIT = 1;
	final static int CAPTUREDEVICE_CAPTURE_PIXELFORMAT_YUV10BIT = 2;


	// Capture Device Flags
	final static int CAPTUREDEVICE_CAPTURE_FLAGS_BLACKMAGIC_ENABLEFORMATDETECTION = 1 << 0;
	/**
	 * Each flag is a single bit (1 and 2), so both can be set in one int as 3 and tested apart
	 * with a bitwise AND.
	 */
	final static int CAPTUREDEVICE_CAPTURE_FLAGS_BLACKMAGIC_DUALSTREAM3D = 1 << 1;

	// Capture Device Rendition IDs
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODENTSC = 0x6E747363; // 6E747363
	/**
	 * Rendition ids are opaque int codes. The trailing comment on each repeats its hex literal in
	 * capitals, so both must change together; lowercase and uppercase hex digits in a literal give
	 * the same value.
	 */
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODENTSC2398 = 0x6e743233; // 6E743233
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEPAL = 0x70616c20; // 70616C20
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODENTSCP = 0x6e747370; // 6E747370
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEPALP = 0x70616c70; // 70616C70
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080P2398 = 0x32337073; // 32337073
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080P24 = 0x32347073; // 32347073
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080P25 = 0x48703235; // 48703235
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080P2997 = 0x48703239; // 48703239
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080P30 = 0x48703330; // 48703330
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080I50 = 0x48693530; // 48693530
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080I5994 = 0x48693539; // 48693539
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080I6000 = 0x48693630; // 48693630
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080P50 = 0x48703530; // 48703530
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080P5994 = 0x48703539; // 48703539
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD1080P6000 = 0x48703630; // 48703630
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD720P50 = 0x68703530; // 68703530
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD720P5994 = 0x68703539; // 68703539
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEHD720P60 = 0x68703630; // 68703630
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE2K2398 = 0x326b3233; // 326B3233
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE2K24 = 0x326b3234; // 326B3234
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE2K25 = 0x326b3235; // 326B3235
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE2KDCI2398 = 0x32643233; // 32643233
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE2KDCI24 = 0x32643234; // 32643234
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE2KDCI25 = 0x32643235; // 32643235
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4K2160P2398 = 0x346b3233; // 346B3233
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4K2160P24 = 0x346b3234; // 346B3234
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4K2160P25 = 0x346b3235; // 346B3235
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4K2160P2997 = 0x346b3239; // 346B3239
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4K2160P30 = 0x346b3330; // 346B3330
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4K2160P50 = 0x346b3530; // 346B3530
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4K2160P5994 = 0x346b3539; // 346B3539
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4K2160P60 = 0x346b3630; // 346B3630
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4KDCI2398 = 0x34643233; // 34643233
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4KDCI24 = 0x34643234; // 34643234
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODE4KDCI25 = 0x34643235; // 34643235
	/**
	 * The only rendition id marked unknown. It is not zero, so a zeroed int does not read as this
	 * value.
	 */
	final static int CAPTUREDEVICE_RENDITIONIDS_BLACKMAGIC_BMDMODEUNKNOWN = 0x69756e6b; // 69756E6B

	
	/**
	 * Every method from here on returns a long. Any other result goes into an argument object such
	 * as a TranscoderStringByReference or TranscoderLongByReference holder, a native array, a
	 * frame or a list.
	 */
	long setNativeLibPath(long id, String nativeLibPath);
	long getHardwareInfoJSON(TranscoderStringByReference hardwareInfoJSON);
	
	/**
	 * Takes no arguments, as does nativeShutdown, so these two calls name no particular instance
	 * or device.
	 */
	long nativeInitialize();
	long nativeShutdown();
	
	/**
	 * Capture manager calls take no instance or device id, unlike the captureDevice methods below,
	 * each of which takes a deviceId as its first argument.
	 */
	long captureManagerInit();
	long captureManagerSetPath(long id, String path);
	long captureManagerInspectHardware();
	long captureManagerGetHardwareInfoJSON(TranscoderStringByReference hardwareInfoJSON);
	long captureManagerGetDeviceIds(TranscoderNativeArrayLong deviceIds);
	long captureManagerShutdown();
	
	/**
	 * Takes both an id and flags. The id list comes from captureManagerGetDeviceIds.
	 */
	long captureDeviceGetInfo(long deviceId, long flags, TranscoderCaptureDeviceInfo capturDeviceInfo);
	/**
	 * Session info and active state go through caller-supplied objects.
	 * CAPTUREDEVICE_ACTIVESTATE_ACTIVE (1) is the only state value defined above.
	 */
	long captureDeviceGetSessionInfo(long deviceId, TranscoderCaptureSessionInfo captureSessionInfo);
	long captureDeviceSetActiveState(long deviceId, TranscoderCaptureDeviceStateInfo captureDeviceStateInfo);

	long captureDeviceResetTimecodeSyncToWallClock(long deviceId);
	
	/**
	 * Start takes a TranscoderLongByReference sessionId holder, while Set, Get, Save and End each
	 * take a plain sessionId. A caller therefore keeps the value from Start and passes it, with
	 * the same deviceId, to those calls.
	 */
	long captureDeviceStartSessionParameterValues(long deviceId, TranscoderLongByReference sessionId);
	long captureDeviceEndSessionParameterValues(long deviceId, long sessionId);
	/**
	 * Set and Get pass an array of TranscoderNativeParameterValue, so one call covers several
	 * parameters. The same array type is used by the pipeline, decoder and encoder parameter
	 * methods.
	 */
	long captureDeviceSetParameterValues(long deviceId, long sessionId, TranscoderNativeParameterValue[] parameters);
	long captureDeviceGetParameterValues(long deviceId, long sessionId, TranscoderNativeParameterValue[] parameters);
	long captureDeviceSaveParameterValues(long deviceId, long sessionId);
	
	/**
	 * Video capture params, input and target are each handed over as one object per call.
	 * captureDeviceGetVideoFrame instead takes a TranscoderNativeVideoFrame supplied by the
	 * caller.
	 */
	long captureDeviceSetVideoCaptureParams(long deviceId,TranscoderCaptureDeviceCaptureParamsVideo captureDeviceCaptureParamsVideo);
	long captureDeviceGetVideoFrame(long deviceId, TranscoderNativeVideoFrame videoFrameOut);
	long captureDeviceSetVideoCaptureInput(long deviceId, TranscoderCaptureDeviceCaptureInputVideo captureDeviceCaptureInputVideo);
	long captureDeviceGetVideoCaptureInput(long deviceId, TranscoderCaptureDeviceCaptureInputVideo captureDeviceCaptureInputVideo);
	long captureDeviceSetVideoCaptureTarget(long deviceId, TranscoderCaptureTargetVideo captureTargetVideo);
	
	long captureDeviceSetAudioCaptureParams(long deviceId, TranscoderCaptureDeviceCaptureParamsAudio captureDeviceCaptureParamsAudio);
	long captureDeviceSetAudioLevelParams(long deviceId, TranscoderCaptureDeviceAudioLevelParams captureDeviceAudioLevelParams);
	long captureDeviceGetAudioLevelData(long deviceId, TranscoderCaptureDeviceAudioLevelData captureDeviceAudioLevelDataOut);
	long captureDeviceGetAudioLevelDataLast(long deviceId, TranscoderCaptureDeviceAudioLevelDataSingle captureDeviceAudioLevelDataOut);
	long captureDeviceSetAudioVolume(long deviceId, TranscoderCaptureDeviceAudioVolume captureDeviceAudioVolume);
    

	/**
	 * Takes no arguments and returns a long. destroyInstance and every later instance method take
	 * a long instanceId as their first argument.
	 */
	long createInstance();
	long destroyInstance(long instanceId);

	/**
	 * The licence challenge is passed back in a reference holder, while the response goes in as a
	 * plain long.
	 */
	long getLicenseChallenge(long instanceId, TranscoderLongByReference licenseChallenge);

	long setLicenseResponse(long instanceId, long licenseResponse);

	long initInstance(long instanceId);

	// transcoder methods
	long vodTranscoderTranscodeFrames(long instanceId, TranscoderNativeVODTranscoderSettings vodTranscoderSettings, TranscoderPacket[] inputPackets, List<TranscoderPacket> outputPackets);
	/**
	 * Takes a single caller-supplied TranscoderPacket rather than a list, unlike
	 * vodTranscoderTranscodeFrames, whose outputs go into a List.
	 */
	long vodTranscoderGetCodecConfig(long instanceId, TranscoderNativeVODTranscoderSettings vodTranscoderSettings, TranscoderPacket configPacket);

	// thumbnailer methods
	long thumbnailerGetVideoFrame(long instanceId, ThumbnailerRequest request, ThumbnailerResponse frame);

	// encoder methods
	long vodEncoderRun(long instanceId);
	
	/**
	 * Pipeline, scaler and video decoder calls take only instanceId and no further id, so this
	 * interface offers no way to name a second one of each per instance. Encoders differ: they are
	 * selected by encoderId.
	 */
	long videoPipelineCreate(long instanceId, long implementation);
	/**
	 * GPU choice is a long in videoPipelineSetGPUID, videoScalerSetImplementation,
	 * videoDecoderSetGPUID and videoEncoderSetGPUID. Only the encoder form also takes encoderId,
	 * so each encoder can be given its own GPU.
	 */
	long videoPipelineSetGPUID(long instanceId, long gpuid);
	long videoPipelineSetParameterValues(long instanceId, TranscoderNativeParameterValue[] values);
	long videoPipelineGetParameterValues(long instanceId, TranscoderNativeParameterValue[] values);
	/**
	 * Takes no values itself, so it can only act on state set by earlier calls on the same
	 * instance.
	 */
	long videoPipelineApplyParameters(long instanceId);
	long videoPipelineInitialize(long instanceId);

	long videoScalerCreate(long instanceId);
	/**
	 * implementation is a long; CODEC_IMPL_DEFAULT (0) is the only implementation constant defined
	 * above.
	 */
	long videoScalerSetImplementation(long instanceId, long implementation, long gpuId);
	long videoScalerInitialize(long instanceId);

	// video decoder methods
	long videoDecoderCreate(long instanceId, long decoderType, long codecId, long codecVersion, long implementation, long fourcc);

	long videoDecoderBuffersCreate(long instanceId, long bufferCount);

	long videoDecoderBufferGetVideoFrame(long instanceId, long bufferId, TranscoderNativeVideoFrame frame);
	long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long overlayIndex, TranscoderNativeVideoFrame frame);
	long videoDecoderSetGPUID(long instanceId, long gpuid);

	long videoDecoderApplyParameters(long instanceId);

	long videoDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] values);
	long videoDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] values);
	long videoDecoderInitialize(long instanceId);
	/**
	 * Codec config and frames both arrive as a byte array plus offset and size longs, so the
	 * signature lets a caller name part of a larger buffer without copying it first.
	 */
	long videoDecoderDecodeCodecConfig(long instanceId, byte[] input, long inputOffset, long inputSize);
		
	/**
	 * videoDecoderAddFrame takes time and frameType but no bufferId. videoDecoderDecode and
	 * videoDecoderGetFrame each take a bufferId and a TranscoderLongByReference for the decoded
	 * timecode.
	 */
	long videoDecoderAddFrame(long instanceId, byte[] inputBuffer, long inputBufferOffset, long inputBufferSize, long time, long frameType);
	long videoDecoderDecode(long instanceId, long bufferId, TranscoderLongByReference result, TranscoderLongByReference decodedTimecode);
	long videoDecoderGetFrame(long instanceId, long bufferId, TranscoderLongByReference decodedTimecode);

	/**
	 * The one-call transfer takes the same decoder and encoder buffer ids as the Start, Single and
	 * Done form below.
	 */
	long videoDecoderTransferFrame(long instanceId, long decoderBufferId, long encoderBufferId);
	/**
	 * Start and Done bracket a transfer, using the same decoderBufferId and encoderBufferId.
	 * TransferFrameSingle also takes a bufferIndex.
	 */
	long videoDecoderTransferFrameStart(long instanceId, long decoderBufferId, long encoderBufferId);
	long videoDecoderTransferFrameSingle(long instanceId, long decoderBufferId, long encoderBufferId, long bufferIndex);
	long videoDecoderTransferFrameDone(long instanceId, long decoderBufferId, long encoderBufferId);

	// capture - video decoder methods
	long videoDecoderSetFrameSizeLimits(long instanceId, long maxWidth, long maxHeight, long minWidth, long minHeight);
	/**
	 * Binding a capture device uses a deviceId of the same kind the captureDevice methods take;
	 * audio has a matching audioDecoderSetCaptureDevice.
	 */
	long videoDecoderSetCaptureDevice(long instanceId, long deviceId);
	long videoDecoderGetCaptureInfo(long instanceId,TranscoderVideoDecoderCaptureInfo videoDecoderCaptureInfo);
	
	// encoder methods
	long videoEncoderBufferSetsCreate(long instanceId, long bufferSetCount);
	/**
	 * The frame size index is written to the reference argument. Later videoEncoderBuffer calls
	 * take it as their frameSizeIndex.
	 */
	long videoEncoderBufferAdd(long instanceId, long frameWidth, long frameHeight, long fitMode, long fourcc, long scaleMode, TranscoderLongByReference frameSizeIndex);

	/**
	 * bufferSetId and frameSizeIndex together pick one frame. The overlay setter below takes no
	 * buffer set, so it cannot name one set apart from another.
	 */
	long videoEncoderBufferGetVideoFrame(long instanceId, long bufferSetId, long frameSizeIndex, TranscoderNativeVideoFrame frame);
	long videoEncoderBufferSetOverlayVideoFrame(long instanceId, long frameSizeIndex, long overlayIndex, TranscoderNativeVideoFrame frame);

	/**
	 * Crop, source rect, padding and destination rect each take a raw long array per frame size,
	 * so element count and order are set by convention between caller and implementation, not by
	 * these signatures.
	 */
	long videoEncoderBufferSetCrop(long instanceId, long frameSizeIndex, long[] values);
	long videoEncoderBufferSetSourceRect(long instanceId, long frameSizeIndex, long[] values);
	long videoEncoderBufferSetPadding(long instanceId, long frameSizeIndex, long[] values);
	long videoEncoderBufferSetDestinationRect(long instanceId, long frameSizeIndex, long[] values);

	/**
	 * encoderId comes back in this holder and is the second argument of every videoEncoder method
	 * below from SetDefaults on. The videoEncoderBuffer methods and videoEncoderBufferSetsCreate
	 * do not take it.
	 */
	long videoEncoderAdd(long instanceId, long codecId, long codecVersion, long implementation, TranscoderLongByReference encoderId);

	long videoEncoderSetDefaults(long instanceId, long encoderId, long encoderType, long pal);
	long videoEncoderSetBitrate(long instanceId, long encoderId, long bitRate);
	long videoEncoderUpdateBitrate(long instanceId, long encoderId, long bitRate);
	long videoEncoderSetFrameSize(long instanceId, long encoderId, long frameWidth, long frameHeight);
	long videoEncoderSetFrameIndex(long instanceId, long encoderId, long frameIndex);
	long videoEncoderSetKeyFrameFollow(long instanceId, long encoderId, long keyFrameFollow);
	/**
	 * Frame rate is the only video encoder setting passed as a double, so fractional rates can be
	 * expressed.
	 */
	long videoEncoderSetFrameRate(long instanceId, long encoderId, double frameRate);
	long videoEncoderSetGPUID(long instanceId, long encoderId, long gpuId);
	long videoEncoderApplyParameters(long instanceId, long encoderId);
	long videoEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] values);
	long videoEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] values);

	long videoEncoderInitialize(long instanceId, long encoderId);
	/**
	 * Preprocess and AddFrame take the same encoderId, bufferSetNumber and frameSizeIndex triple.
	 */
	long videoEncoderPreprocessFrame(long instanceId, long encoderId, long bufferSetNumber, long frameSizeIndex);

	/**
	 * Adds the frame held in the given buffer set and buffer to the encoder, tagged with a
	 * frame type.
	 */
	long videoEncoderAddFrame(long instanceId, long encoderId, long bufferSetNumber, long frameSizeIndex, long frameType);
	
	/**
	 * Encoded output goes into the caller's list. If it is appended to, an unmodifiable list such
	 * as one from List.of would throw UnsupportedOperationException.
	 */
	long videoEncoderGetEncodedFrames(long instanceId, long encoderId, List<TranscoderPacket> packetListOut);

	// audio decoder methods
	long audioDecoderCreate(long instanceId, long decoderType, long codecId, long implementation);

	/**
	 * Audio decoder calls, like the video decoder ones, take no decoder id, so this interface
	 * names one audio decoder per instanceId.
	 */
	long audioDecoderApplyParameters(long instanceId);
	long audioDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] values);
	long audioDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] values);

	long audioDecoderInitialize(long instanceId);

	long audioDecoderDecodeCodecConfig(long instanceId, byte[] codecConfig, long codecConfigOffset, long codecConfigLen);
	/**
	 * Returns its answer as the long result itself, unlike the sample-rate and channel getters
	 * below, which use reference holders.
	 */
	long audioDecoderIsFirstFrameDecoded(long instanceId);
	long audioDecoderDecodeFirstFrame(long instanceId, byte[] inputData, long inputOffset, long inputLen);
	/**
	 * pts and bufferId go in with the raw frame in one call, unlike the video path, where adding
	 * and decoding are separate calls.
	 */
	long audioDecoderDecodeFrame(long instanceId, byte[] rawFrame, long rawFrameOffset, long rawFrameLen, long pts, long bufferId);

	/**
	 * bufferId selects the decoder buffer slot.
	 */
	long audioDecoderGetAudioFrame(long instanceId, long bufferId, TranscoderNativeAudioFrame audioFrameOut);
	/**
	 * Get and Update both take a caller-supplied TranscoderNativeAudioFrame for the same bufferId.
	 */
	long audioDecoderUpdateAudioFrame(long instanceId, long bufferId, TranscoderNativeAudioFrame audioFrameOut);
	/**
	 * Writes the flags and the timecode to the reference arguments.
	 */
	long audioDecoderCaptureFrame(long instanceId, long bufferId, TranscoderLongByReference flags, TranscoderLongByReference timecode);
	long audioDecoderResetDecodedFrameState(long instanceId);
	long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference sampleRate);
	long audioDecoderGetChannels(long instanceId, TranscoderLongByReference channels);
	long audioDecoderSetCaptureDevice(long instanceId, long deviceId);
	/**
	 * Resamplers attach to the decoder here and to one encoder through
	 * audioEncoderAddAudioResampler; both take TranscoderNativeAudioResamplerParameters.
	 */
	long audioDecoderAddAudioResampler(long instanceId, TranscoderNativeAudioResamplerParameters parameters);
	long audioDecoderBuffersCreate(long instanceId, long numBuffers);
	/**
	 * Buffers are created by count in one call and sized by frameBufferSize, channels and
	 * sampleRate in a separate call. The channel and sample-rate values can come from the getters
	 * above.
	 */
	long audioDecoderBuffersAllocate(long instanceId, long frameBufferSize, long channels, long sampleRate);
	
	// audio encoder methods
	long audioEncoderAdd(long instanceId, long codecId, long sampleRate, TranscoderLongByReference encoderId);

	long audioEncoderSetSampleRate(long instanceId, long encoderId, long sampleRate);
	long audioEncoderSetChannels(long instanceId, long encoderId, long channels);
	/**
	 * Quality is a double while bitrate is a long; both are set per encoderId.
	 */
	long audioEncoderSetQuality(long instanceId, long encoderId, double quality);
	long audioEncoderSetBitrate(long instanceId, long encoderId, long bitrate);

	long audioEncoderApplyParameters(long instanceId, long encoderId);
	long audioEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] values);
	long audioEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] values);

	long audioEncoderInitialize(long instanceId, long encoderId);

	/**
	 * Headers and encoded audio both come back as TranscoderPacket entries in a caller list, so
	 * the unmodifiable-list caution for video output applies here too.
	 */
	long audioEncoderGetHeaders(long instanceId, long encoderId, List<TranscoderPacket> packetList);
	long audioEncoderAddSampleBuffer(long instanceId, long encoderId, long bufferId, List<TranscoderPacket> packetList);
	long audioEncoderAddAudioResampler(long instanceId, long encoderId, TranscoderNativeAudioResamplerParameters parameters);

	
	// logging methods
	long getLogStatements(long instanceId, List<TranscoderLogStatement> logStatementList);
	
}
