/*
 * Implements ITranscoderSessionNative by turning each call into a call of the inherited invoke.
 * Each forwarded call passes an operation code, then the method's arguments in parameter order,
 * and returns invoke's long result unchanged. Video pipeline, video decoder, video encoder, audio
 * decoder, audio encoder, log and scaler calls are forwarded this way, with output holders, arrays
 * and lists passed as references. Six methods instead return 0 without calling invoke, and the
 * thumbnailer and every capture manager and capture device method return -1. The class keeps no
 * per-instance state and enforces no call order, so each forwarded call stands alone.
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
 * Each forwarding method depends only on the inherited invoke and the operation-code constants
 * from the base class. Adding a forwarded call therefore means picking the matching constant there
 * and passing the arguments in the order its handler reads them.
 */
public class  TranscoderSessionNativeRemote  extends TranscoderSessionNativeRemoteBase implements ITranscoderSessionNative
{
	private static final Class<TranscoderSessionNativeRemote> CLASS = TranscoderSessionNativeRemote.class;
	/**
	 * CLASSNAME is a fixed literal rather than derived from CLASS, so renaming the class does not
	 * change this string.
	 */
	private static final String CLASSNAME = "TranscoderSessionNativeRemote";
	
	/**
	 * The constructor does no setup of its own. Any state invoke relies on has to come from the
	 * base class's no-argument constructor, which Java calls implicitly here.
	 */
	public TranscoderSessionNativeRemote()
    {
    	
    }
	
	/**
	 * Returns 0 without calling invoke, so szReturnValue keeps whatever the caller put in it.
	 */
	@Override
	public long getHardwareInfoJSON(TranscoderStringByReference szReturnValue)
	{
		return 0;
	}

	/**
	 * Takes no instanceID, so the call carries only the operation code; nativeShutdown below has
	 * the same shape.
	 */
	@Override
	public long nativeInitialize()
	{
		return invoke(METHOD_NATIVEINITIALIZE);
	}
	@Override
	public long nativeShutdown()
	{
		return invoke(METHOD_NATIVESHUTDOWN);
	}
	
	/**
	 * There is no out parameter, so the long returned by invoke is the only result the caller
	 * receives from creation.
	 */
	@Override
	public long createInstance()
   	{
   		return invoke(METHOD_CREATEINSTANCE);
   	}
	/**
	 * Nothing in this class records which IDs were created, so a stale or repeated instanceID is
	 * passed through unchecked.
	 */
	@Override
	public long destroyInstance(long instanceID) {
		return invoke(METHOD_DESTROYINSTANCE, instanceID);
	}
	@Override
	public long getLicenseChallenge(long instanceID, TranscoderLongByReference p_length) {
		// The selector is the literal 4 rather than a named constant, so any change to the base
		// class's code numbering has to be mirrored here by hand. p_length is forwarded as a
		// by-reference holder.
		return invoke(4, instanceID, p_length);
	}
	@Override
	public long setLicenseResponse(long instanceID, long response) {
		// Like the call above, this uses a literal selector, 5, and forwards response as a plain
		// long after instanceID.
		return invoke(5, instanceID, response);
	}
	/**
	 * One of the few forwarded calls with a String argument. It is keyed by pathType rather than
	 * an instanceID, so it is not tied to any instance.
	 */
	@Override
	public long setNativeLibPath(long pathType, String path) {
		return invoke(METHOD_SETNATIVELIBPATH, pathType, path);
	}
	@Override
	public long initInstance(long instanceID) {
		return invoke(METHOD_INITINSTANCE, instanceID);
	}
	
	/**
	 * The settings object, the input packet array and the output list are all passed as references
	 * after instanceID. The long return is the only value this method produces itself.
	 */
	@Override
	public long vodTranscoderTranscodeFrames(long instanceID, TranscoderNativeVODTranscoderSettings p_vodTranscoderSettings, TranscoderPacket[] packets, List<TranscoderPacket> p_transcoderPackets) {
		return invoke(METHOD_VODTRANSCODERTRANSCODEFRAMES, instanceID, p_vodTranscoderSettings,packets,p_transcoderPackets);
	}

	@Override
	public long vodTranscoderGetCodecConfig(long instanceID, TranscoderNativeVODTranscoderSettings p_vodTranscoderSettings, TranscoderPacket p_configPacket) {
		return invoke(METHOD_VODTRANSCODERGETCODECCONFIG, instanceID, p_vodTranscoderSettings,p_configPacket);
	}
	@Override
	public long vodEncoderRun(long instanceID) {
		return invoke(METHOD_VODENCODERRUN, instanceID);
	}

	@Override
	public long videoPipelineCreate(long instanceID, long implementation) {
		// Only instanceID is forwarded under code 11; the implementation argument is not part of this
		// call's payload.
		return invoke(METHOD_VIDEOPIPELINECREATE, instanceID);
	}
	/**
	 * gpuId is forwarded unchanged after instanceID. The decoder version below has the same
	 * two-argument shape, while the encoder version also carries videoEncoderID.
	 */
	@Override
	public long videoPipelineSetGPUID(long instanceID, long gpuId) {
		return invoke(METHOD_VIDEOPIPELINESETGPUID, instanceID, gpuId);
	}
	/**
	 * The set and get variants take identical arguments, so only the operation code decides the
	 * direction. Swapping the two constants would swap their behaviour with no compile error.
	 */
	@Override
	public long videoPipelineSetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(METHOD_VIDEOPIPELINESETPARAMETERVALUES, instanceID, parameterValues);
	}
	@Override
	public long videoPipelineGetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(METHOD_VIDEOPIPELINEGETPARAMETERVALUES, instanceID, parameterValues);
	}
	/**
	 * Only the ID is sent, so this method supplies no settings of its own; videoPipelineInitialize
	 * below has the same shape.
	 */
	@Override
	public long videoPipelineApplyParameters(long instanceID) {
		return invoke(METHOD_VIDEOPIPELINEAPPLYPARAMETERS, instanceID);
	}
	@Override
	public long videoPipelineInitialize(long instanceID) {
		return invoke(METHOD_VIDEOPIPELINEINITIALIZE, instanceID);
	}

	@Override
	public long videoDecoderCreate(long instanceID, long decoderType, long codecID, long codecVersion, long implementation, long fourcc) {
		// Six values are forwarded in parameter order, including both codecVersion and fourcc. Keep
		// that order in sync with code 17's handler.
		return invoke(METHOD_VIDEODECODERCREATE, instanceID, decoderType, codecID, codecVersion, implementation, fourcc);
	}
	/**
	 * numBuffers is forwarded as a long with no range check here, so zero or negative counts reach
	 * invoke as given.
	 */
	@Override
	public long videoDecoderBuffersCreate(long instanceID, long numBuffers) {
		return invoke(METHOD_VIDEODECODERBUFFERSCREATE, instanceID, numBuffers);
	}
	/**
	 * bufferID and the frame holder follow instanceID in that order, and the result comes back
	 * only through p_videoFrame and the return value.
	 */
	@Override
	public long videoDecoderBufferGetVideoFrame(long instanceID, long bufferID, TranscoderNativeVideoFrame p_videoFrame) {
		return invoke(METHOD_VIDEODECODERBUFFERGETVIDEOFRAME, instanceID, bufferID, p_videoFrame);
	}
	/**
	 * overlayIndex comes before the frame holder here. The encoder overlay call instead puts
	 * frameSizeIndex first, then overlayIndex.
	 */
	@Override
	public long videoDecoderBufferSetOverlayVideoFrame(long instanceID, long overlayIndex, TranscoderNativeVideoFrame p_videoFrame) {
		return invoke(METHOD_VIDEODECODERBUFFERSETOVERLAYVIDEOFRAME, instanceID, overlayIndex, p_videoFrame);
	}
	@Override
	public long videoDecoderSetGPUID(long instanceID, long gpuId) {
		return invoke(METHOD_VIDEODECODERSETGPUID, instanceID, gpuId);
	}
	@Override
	public long videoDecoderApplyParameters(long instanceID) {
		return invoke(METHOD_VIDEODECODERAPPLYPARAMETERS,instanceID);
	}
	/**
	 * Same argument shape as videoDecoderGetParameterValues below, so the operation code alone
	 * separates setting from reading.
	 */
	@Override
	public long videoDecoderSetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(METHOD_VIDEODECODERSETPARAMETERVALUES,instanceID, parameterValues);
	}
	@Override
	public long videoDecoderGetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(METHOD_VIDEODECODERGETPARAMETERVALUES,instanceID, parameterValues);
	}
	@Override
	public long videoDecoderInitialize(long instanceID) {
		return invoke(METHOD_VIDEODECODERINITIALIZE,instanceID);
	}
	@Override
	public long videoDecoderDecodeCodecConfig(long instanceID, byte[] data, long offset, long len) {
		// data, offset and len are forwarded as given. No length check against data.length
		// happens in this class.
		return invoke(METHOD_VIDEODECODERDECODECODECCONFIG,instanceID,data, offset,len);
	}
	/**
	 * Extends the codec-config shape with timecode and frameType at the end. For example, offset 0
	 * and len 1024 are forwarded as (instanceID, data, 0, 1024, timecode, frameType).
	 */
	@Override
	public long videoDecoderAddFrame(long instanceID, byte[] data, long offset, long len, long timecode, long frameType) {
		return invoke(METHOD_VIDEODECODERADDFRAME,instanceID,data, offset,len, timecode, frameType);
	}
	@Override
	public long videoDecoderDecode(long instanceID, long bufferID, TranscoderLongByReference p_flags, TranscoderLongByReference p_decodedTimecode) {
		// p_flags and p_decodedTimecode are by-reference outputs written by the receiving side.
		return invoke(METHOD_VIDEODECODERDECODE,instanceID,bufferID, p_flags, p_decodedTimecode);
	}
	/**
	 * Only one holder is passed here, for the decoded timecode, whereas videoDecoderDecode also
	 * passes a flags holder.
	 */
	@Override
	public long videoDecoderGetFrame(long instanceID, long bufferID, TranscoderLongByReference p_decodedTimecode) {
		return invoke(METHOD_VIDEODECODERGETFRAME,instanceID,bufferID, p_decodedTimecode);
	}
	@Override
	public long videoDecoderTransferFrame(long instanceID, long decoderBufferID, long encoderBufferID) {
		// Codes 30 to 33 cover whole, start, single (bufferIndex) and done transfers. Each passes the
		// same decoderBufferID and encoderBufferID.
		return invoke(METHOD_VIDEODECODERTRANSFERFRAME,instanceID,decoderBufferID, encoderBufferID  );
	}
	@Override
	public long videoDecoderTransferFrameStart(long instanceID, long decoderBufferID, long encoderBufferID)
	{
		return invoke(METHOD_VIDEODECODERTRANSFERFRAMESTART,instanceID,decoderBufferID, encoderBufferID);
	}
	/**
	 * bufferIndex is the only argument beyond the plain transfer call, and it is appended last.
	 */
	@Override
	public long videoDecoderTransferFrameSingle(long instanceID, long decoderBufferID, long encoderBufferID, long bufferIndex)
	{
		return invoke(METHOD_VIDEODECODERTRANSFERFRAMESINGLE,instanceID,decoderBufferID, encoderBufferID, bufferIndex);
	}
	@Override
	public long videoDecoderTransferFrameDone(long instanceID, long decoderBufferID, long encoderBufferID)
	{
		return invoke(METHOD_VIDEODECODERTRANSFERFRAMEDONE,instanceID,decoderBufferID, encoderBufferID);
	}
	/**
	 * The order is max width, max height, then min width, min height. Limits of 1920x1080 max and
	 * 320x240 min are forwarded as (instanceID, 1920, 1080, 320, 240).
	 */
	@Override
	public long videoDecoderSetFrameSizeLimits(long instanceID, long maxWidth, long maxHeight, long minWidth, long minHeight)
	{
		return invoke(METHOD_VIDEODECODERSETFRAMESIZELIMITS,instanceID,maxWidth, maxHeight, minWidth, minHeight);
	}
	/**
	 * deviceId is forwarded as a plain long. audioDecoderSetCaptureDevice uses the same
	 * two-argument shape with its own code.
	 */
	@Override
	public long videoDecoderSetCaptureDevice(long instanceID,  long deviceId)
	{
		return invoke(METHOD_VIDEODECODERSETCAPTUREDEVICE,instanceID, deviceId);
	}
	/**
	 * Returns 0 without calling invoke, so videoCaptureInfo is not written by this method.
	 */
	@Override
	public long videoDecoderGetCaptureInfo(long instanceID,  TranscoderVideoDecoderCaptureInfo videoCaptureInfo)
	{
		return 0;
	}
	/**
	 * bufferSetCount is passed through unchecked; this class does not remember how many sets
	 * exist.
	 */
	@Override
	public long videoEncoderBufferSetsCreate(long instanceID, long bufferSetCount) {
		return invoke(METHOD_VIDEOENCODERBUFFERSETSCREATE,instanceID, bufferSetCount);
	}
	@Override
	public long videoEncoderBufferAdd(long instanceID, long width, long height, long fitMode, long fourcc, long scaleMode, TranscoderLongByReference p_frameSizeIndex) {
		// p_frameSizeIndex is the output slot for the new frame size index, which later feeds
		// videoEncoderAddFrame's frameSizeIndex.
		return invoke(METHOD_VIDEOENCODERBUFFERADD,instanceID, width, height, fitMode, fourcc, scaleMode, p_frameSizeIndex);
	}
	/**
	 * The frame is addressed by bufferSetID and frameSizeIndex, both forwarded before the output
	 * holder p_videoFrame.
	 */
	@Override
	public long videoEncoderBufferGetVideoFrame(long instanceID, long bufferSetID, long frameSizeIndex, TranscoderNativeVideoFrame p_videoFrame) {
		return invoke(METHOD_VIDEOENCODERBUFFERGETVIDEOFRAME,instanceID, bufferSetID, frameSizeIndex, p_videoFrame);
	}
	@Override
	public long videoEncoderBufferSetOverlayVideoFrame(long instanceID, long frameSizeIndex, long overlayIndex, TranscoderNativeVideoFrame p_videoFrame) {
		return invoke(METHOD_VIDEOENCODERBUFFERSETOVERLAYVIDEOFRAME,instanceID, frameSizeIndex, overlayIndex, p_videoFrame);
	}
	/**
	 * The rectangle array is forwarded as the same reference with no length check here. Its
	 * element layout is whatever the handler for this code reads, and the three calls below follow
	 * the same pattern.
	 */
	@Override
	public long videoEncoderBufferSetCrop(long instanceID, long frameSizeIndex, long[] cropRect) {
		return invoke(METHOD_VIDEOENCODERBUFFERSETCROP,instanceID, frameSizeIndex, cropRect);
	}
	@Override
	public long videoEncoderBufferSetSourceRect(long instanceID, long frameSizeIndex, long[] sourceRect) {
		return invoke(METHOD_VIDEOENCODERBUFFERSETSOURCERECT,instanceID, frameSizeIndex, sourceRect);
	}
	@Override
	public long videoEncoderBufferSetPadding(long instanceID, long frameSizeIndex, long[] padding) {
		return invoke(METHOD_VIDEOENCODERBUFFERSETPADDING,instanceID, frameSizeIndex, padding);
	}
	@Override
	public long videoEncoderBufferSetDestinationRect(long instanceID, long frameSizeIndex, long[] destinationRect) {
		return invoke(METHOD_VIDEOENCODERBUFFERSETDESTINATIONRECT,instanceID, frameSizeIndex, destinationRect);
	}
	
	
	/**
	 * Later encoder calls take videoEncoderID as a plain long. The caller therefore reads the
	 * value from p_videoEncoderID after this returns and passes it on.
	 */
	@Override
	public long videoEncoderAdd(long instanceID, long codecID, long codecVersion, long implementation, TranscoderLongByReference p_videoEncoderID) {
		return invoke(METHOD_VIDEOENCODERADD,instanceID, codecID,  codecVersion, implementation, p_videoEncoderID);
	}
	/**
	 * encoderType and pal are forwarded as longs after videoEncoderID, in parameter order.
	 */
	@Override
	public long videoEncoderSetDefaults(long instanceID, long videoEncoderID, long encoderType, long pal) {
		return invoke(METHOD_VIDEOENCODERSETDEFAULTS,instanceID, videoEncoderID, encoderType, pal);
	}
	@Override
	public long videoEncoderSetBitrate(long instanceID, long videoEncoderID, long bitrate) {
		return invoke(METHOD_VIDEOENCODERSETBITRATE,instanceID, videoEncoderID, bitrate);
	}
	
	/**
	 * Same argument shape as videoEncoderSetBitrate, so only the operation code tells the two
	 * apart.
	 */
	@Override
	public long videoEncoderUpdateBitrate(long instanceID, long videoEncoderID, long targetBitrate) {
		return invoke(METHOD_VIDEOENCODERUPDATEBITRATE,instanceID, videoEncoderID, targetBitrate);
	}
	@Override
	public long videoEncoderSetFrameSize(long instanceID, long videoEncoderID, long frameWidth, long frameHeight) {
		return invoke(METHOD_VIDEOENCODERSETFRAMESIZE,instanceID, videoEncoderID, frameWidth, frameHeight);
	}
	@Override
	public long videoEncoderSetFrameIndex(long instanceID, long videoEncoderID, long frameIndex) {
		return invoke(METHOD_VIDEOENCODERSETFRAMEINDEX,instanceID, videoEncoderID, frameIndex);
	}
	@Override
	public long videoEncoderSetKeyFrameFollow(long instanceID, long videoEncoderID, long keyframeFollow) {
		return invoke(METHOD_VIDEOENCODERSETKEYFRAMEFOLLOW,instanceID, videoEncoderID, keyframeFollow);
	}
	/**
	 * frameRate is a double and is forwarded without conversion, so a value such as 29.97 is not
	 * rounded here as a long parameter would force.
	 */
	@Override
	public long videoEncoderSetFrameRate(long instanceID, long videoEncoderID, double frameRate) {
		return invoke(METHOD_VIDEOENCODERSETFRAMERATE,instanceID, videoEncoderID, frameRate);
	}
	@Override
	public long videoEncoderSetGPUID(long instanceID, long videoEncoderID, long gpuId) {
		return invoke(METHOD_VIDEOENCODERSETGPUID,instanceID, videoEncoderID, gpuId);
	}
	@Override
	public long videoEncoderApplyParameters(long instanceID, long videoEncoderID) {
		return invoke(METHOD_VIDEOENCODERAPPLYPARAMETERS,instanceID, videoEncoderID);
	}
	@Override
	public long videoEncoderGetParameterValues(long instanceID, long videoEncoderID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(METHOD_VIDEOENCODERGETPARAMETERVALUES,instanceID, videoEncoderID, parameterValues);
	}	
	@Override
	public long videoEncoderSetParameterValues(long instanceID, long videoEncoderID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(METHOD_VIDEOENCODERSETPARAMETERVALUES,instanceID, videoEncoderID, parameterValues);
	}	
	@Override
	public long videoEncoderInitialize(long instanceID, long videoEncoderID) {
		return invoke(METHOD_VIDEOENCODERINITIALIZE,instanceID, videoEncoderID);
	}	
	/**
	 * Shares its first four arguments with videoEncoderAddFrame, which appends only frameType.
	 */
	@Override
	public long videoEncoderPreprocessFrame(long instanceID, long videoEncoderID, long bufferSetID, long frameSizeIndex) {
		return invoke(METHOD_VIDEOENCODERPREPROCESSFRAME,instanceID, videoEncoderID, bufferSetID, frameSizeIndex);
	}
	@Override
	public long videoEncoderAddFrame(long instanceID, long videoEncoderID, long bufferSetID, long frameSizeIndex, long frameType) {
		return invoke(METHOD_VIDEOENCODERADDFRAME,instanceID, videoEncoderID, bufferSetID, frameSizeIndex, frameType);
	}	
	/**
	 * p_packetList is the output list for encoded frames and is passed by reference after
	 * videoEncoderID.
	 */
	@Override
	public long videoEncoderGetEncodedFrames(long instanceID, long videoEncoderID,  List<TranscoderPacket> p_packetList ) {
		return invoke(METHOD_VIDEOENCODERGETENCODEDFRAMES,instanceID, videoEncoderID, p_packetList);
	}	

	// AUDIO DECODER
	@Override
	public long audioDecoderCreate(long instanceID, long decoderType, long codecID, long implementation) {
		// Unlike videoDecoderCreate, no codecVersion or fourcc is forwarded; the order is
		// decoderType, codecID, implementation.
		return invoke(METHOD_AUDIODECODERCREATE,instanceID, decoderType, codecID, implementation);
	}
	@Override
	public long audioDecoderApplyParameters(long instanceID) {
		return invoke(METHOD_AUDIODECODERAPPLYPARAMETERS,instanceID);
	}
	@Override
	public long audioDecoderSetCaptureDevice(long instanceID, long deviceId)
	{
		return invoke(METHOD_AUDIODECODERSETCAPTUREDEVICE,instanceID, deviceId);
	}
	/**
	 * Returns 0 without calling invoke, so p_resamplerParameters is never forwarded.
	 */
	@Override
	public long audioDecoderAddAudioResampler(long instanceID, TranscoderNativeAudioResamplerParameters p_resamplerParameters)
	{
		return 0;
	}
	@Override
	public long audioDecoderSetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(METHOD_AUDIODECODERSETPARAMETERVALUES,instanceID, parameterValues);
	}
	@Override
	public long audioDecoderGetParameterValues(long instanceID,TranscoderNativeParameterValue[] parameterValues ) {
		return invoke(METHOD_AUDIODECODERGETPARAMETERVALUES,instanceID, parameterValues);
		
	}
	@Override
	public long audioDecoderInitialize(long instanceID) {
		return invoke(METHOD_AUDIODECODERINITIALIZE,instanceID);
	}
	@Override
	public long audioDecoderDecodeCodecConfig(long instanceID, byte[] byteAry, long offset, long length) {
		// Codes 64, 66 and 67 forward the byte array together with offset and length exactly as
		// received.
		return invoke(METHOD_AUDIODECODERDECODECODECCONFIG,instanceID, byteAry,  offset, length);
	}
	/**
	 * There is no out parameter, so the answer is carried only in the long returned by invoke.
	 */
	@Override
	public long audioDecoderIsFirstFrameDecoded(long instanceID) {
		return invoke(METHOD_AUDIODECODERISFIRSTFRAMEDECODED,instanceID);
		
	}
	@Override
	public long audioDecoderDecodeFirstFrame(long instanceID, byte[] byteAry, long offset, long length) {
		return invoke(METHOD_AUDIODECODERDECODEFIRSTFRAME,instanceID, byteAry, offset, length);
	}
	@Override
	public long audioDecoderDecodeFrame(long instanceID, byte[] byteAry, long offset, long length, long timecode, long bufferID) {
		// timecode and bufferID trail the buffer arguments. The order must match code 67's handler.
		return invoke(METHOD_AUDIODECODERDECODEFRAME,instanceID, byteAry, offset, length, timecode, bufferID);
	}
	/**
	 * Returns 0 without calling invoke, so p_nativeAudioFrame is left as passed;
	 * audioDecoderUpdateAudioFrame below does the same.
	 */
	@Override
	public long audioDecoderGetAudioFrame(long instanceID, long bufferID, TranscoderNativeAudioFrame p_nativeAudioFrame)
	{
		return 0;
	}
	@Override
	public long audioDecoderUpdateAudioFrame(long instanceID, long bufferID, TranscoderNativeAudioFrame p_nativeAudioFrame)
	{
		return 0;
	}
	@Override
	public long audioDecoderCaptureFrame(long instanceID, long bufferID, TranscoderLongByReference p_flags, TranscoderLongByReference p_timecode)
	{
		// Code 91 carries bufferID and two by-reference outputs, so the receiver can
		// report both flags and a timecode.
		return invoke(METHOD_AUDIODECODERCAPTUREFRAME,instanceID, bufferID, p_flags, p_timecode);
	}
	/**
	 * Only the ID is forwarded; no buffer or timecode is involved in the reset.
	 */
	@Override
	public long audioDecoderResetDecodedFrameState(long instanceID) {
		return invoke(METHOD_AUDIODECODERRESETDECODEDFRAMESTATE,instanceID);
	}
	/**
	 * p_sampleRate is a by-reference holder, and audioDecoderGetChannels below follows the same
	 * pattern with p_channelCount.
	 */
	@Override
	public long audioDecoderGetSampleRate(long instanceID, TranscoderLongByReference p_sampleRate) {
		return invoke(METHOD_AUDIODECODERGETSAMPLERATE, instanceID, p_sampleRate);
	}
	@Override
	public long audioDecoderGetChannels(long instanceID, TranscoderLongByReference p_channelCount) {
		return invoke(METHOD_AUDIODECODERGETCHANNELS, instanceID, p_channelCount);
	}
	/**
	 * bufferCount is forwarded without a range check; allocation sizes go separately through
	 * audioDecoderBuffersAllocate.
	 */
	@Override
	public long audioDecoderBuffersCreate(long instanceID, long bufferCount) {
		return invoke(METHOD_AUDIODECODERBUFFERSCREATE, instanceID, bufferCount);
	}
	@Override
	public long audioDecoderBuffersAllocate(long instanceID, long frameBufferSize, long channels, long sampleRate) {
		// frameBufferSize precedes channels and sampleRate here, unlike the instance-only
		// decoder calls.
		return invoke(METHOD_AUDIODECODERBUFFERSALLOCATE, instanceID, frameBufferSize, channels, sampleRate);
	}

	/**
	 * sampleRate is sent at creation, and audioEncoderSetSampleRate can send it again for the same
	 * encoder ID.
	 */
	@Override
	public long audioEncoderAdd(long instanceID, long codecID, long sampleRate, TranscoderLongByReference p_audioEncoderID) {
		return invoke(METHOD_AUDIOENCODERADD, instanceID, codecID, sampleRate, p_audioEncoderID);
	}
	@Override
	public long audioEncoderSetSampleRate(long instanceID, long p_audioEncoderID, long sampleRate) {
		// Argument order is encoder id, then sampleRate. Codes 74 to 83 all put the id first.
		return invoke(METHOD_AUDIOENCODERSETSAMPLERATE, instanceID, p_audioEncoderID, sampleRate);
	}
	@Override
	public long audioEncoderSetChannels(long instanceID, long p_audioEncoderID, long channels) {
		return invoke(METHOD_AUDIOENCODERSETCHANNELS, instanceID, p_audioEncoderID, channels);
	}
	/**
	 * quality is a double, like the video frame rate, so it is forwarded without truncation to a
	 * long.
	 */
	@Override
	public long audioEncoderSetQuality(long instanceID, long p_audioEncoderID, double quality) {
		return invoke(METHOD_AUDIOENCODERSETQUALITY, instanceID, p_audioEncoderID, quality);
	}
	@Override
	public long audioEncoderSetBitrate(long instanceID, long p_audioEncoderID, long bitrate) {
		return invoke(METHOD_AUDIOENCODERSETBITRATE, instanceID, p_audioEncoderID, bitrate);
	}
	@Override
	public long audioEncoderApplyParameters(long instanceID, long p_audioEncoderID) {
		return invoke(METHOD_AUDIOENCODERAPPLYPARAMETERS, instanceID, p_audioEncoderID);
	}	
	/**
	 * Identical argument shape to the get variant below, so only the operation code separates
	 * setting from reading.
	 */
	@Override
	public long audioEncoderSetParameterValues(long  instanceID, long p_audioEncoderID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(METHOD_AUDIOENCODERSETPARAMETERVALUES, instanceID, p_audioEncoderID, parameterValues);
	}
	@Override
	public long audioEncoderGetParameterValues(long instanceID, long p_audioEncoderID, TranscoderNativeParameterValue[] parameterValues    ) {
		return invoke(METHOD_AUDIOENCODERGETPARAMETERVALUES, instanceID, p_audioEncoderID, parameterValues);
	}
	@Override
	public long audioEncoderInitialize(long instanceID, long p_audioEncoderID) {
		return invoke(METHOD_AUDIOENCODERINITIALIZE, instanceID, p_audioEncoderID);
	}
	/**
	 * The header packets go into audioPacketList by reference, the same list type that
	 * audioEncoderAddSampleBuffer fills with encoded output.
	 */
	@Override
	public long audioEncoderGetHeaders(long instanceID, long p_audioEncoderID, List<TranscoderPacket> audioPacketList) {
		return invoke(METHOD_AUDIOENCODERGETHEADERS, instanceID, p_audioEncoderID, audioPacketList);
	}
	@Override
	public long audioEncoderAddSampleBuffer(long instanceID, long p_audioEncoderID, long bufferID, List<TranscoderPacket> audioPacketList ) {
		// bufferID is forwarded between the encoder id and the output list that receives encoded
		// packets.
		return invoke(METHOD_AUDIOENCODERADDSAMPLEBUFFER, instanceID, p_audioEncoderID, bufferID, audioPacketList);
	}
	/**
	 * Returns 0 without calling invoke, so the resampler parameters are not forwarded for the
	 * encoder either.
	 */
	@Override
	public long audioEncoderAddAudioResampler(long instanceID, long p_audioEncoderID, TranscoderNativeAudioResamplerParameters p_resamplerParameters)
	{
		return 0;
	}
	/**
	 * logStatements is passed by reference after instanceID, and invoke's long result is returned
	 * unchanged.
	 */
	@Override
	public long getLogStatements(long instanceID, List<TranscoderLogStatement>  logStatements)
	{
		return invoke(METHOD_GETLOGSTATEMENTS, instanceID, logStatements);
		
	}
	@Override
	public long videoScalerCreate(long instanceID)
	{
		return invoke(METHOD_VIDEOSCALERCREATE, instanceID);
	}
	@Override
	public long videoScalerSetImplementation(long instanceID, long implementation, long gpuId)
	{
		// Codes 85 to 87 cover scaler create, implementation choice and initialize. Only the
		// implementation call carries an implementation and a GPU id.
		return invoke(METHOD_VIDEOSCALERSETIMPLEMENTATION, instanceID,implementation, gpuId);
	}
	@Override
	public long videoScalerInitialize(long instanceID)
	{
		return invoke(METHOD_VIDEOSCALERINITIALIZE, instanceID);
	}
	/**
	 * Returns -1 rather than the 0 used by the other non-forwarding methods, and touches neither
	 * the request nor the response.
	 */
	@Override
	public long thumbnailerGetVideoFrame(long instanceID, ThumbnailerRequest thumbnailRequest, ThumbnailerResponse thumbnailResponse)
	{
		return -1;
	}
	/**
	 * From here to the end, every capture manager and capture device method returns -1 without
	 * calling invoke, and none reads its arguments.
	 */
	@Override
	public long captureManagerInit()
	{
		return -1;
	}
	@Override
	public long captureManagerSetPath(long pathType, String szPath)
	{
		return -1;
	}
	@Override
	public long captureManagerInspectHardware()
	{
		return -1;
	}
	@Override
	public long captureManagerGetHardwareInfoJSON(TranscoderStringByReference szReturnValue)
	{
		return -1;
	}
	@Override
	public long captureManagerGetDeviceIds(TranscoderNativeArrayLong transcoderNativeArrayLong)
	{
		return -1;
	}
	@Override
	public long captureManagerShutdown()
	{
		return -1;
	}
	@Override
	public long captureDeviceGetInfo(long deviceId, long flags, TranscoderCaptureDeviceInfo captureDeviceInfo)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetSessionInfo(long deviceId, TranscoderCaptureSessionInfo captureSessionInfo)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetVideoCaptureTarget(long deviceId, TranscoderCaptureTargetVideo videoCaptureTarget)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetActiveState(long deviceId, TranscoderCaptureDeviceStateInfo activeState)
	{
		return -1;
	}
	@Override
	public long captureDeviceResetTimecodeSyncToWallClock(long deviceId)
	{
		return -1;
	}
	/**
	 * p_sessionHandle is not written, so after this call it still holds whatever the caller stored
	 * in it.
	 */
	@Override
	public long captureDeviceStartSessionParameterValues(long deviceId, TranscoderLongByReference p_sessionHandle)
	{
		return -1;
	}
	@Override
	public long captureDeviceEndSessionParameterValues(long deviceId, long sessionHandle)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetParameterValues(long deviceId, long sessionHandle, TranscoderNativeParameterValue[] parameterValues)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetParameterValues(long deviceId, long sessionHandle, TranscoderNativeParameterValue[] parameterValues)
	{
		return -1;
	}
	@Override
	public long captureDeviceSaveParameterValues(long deviceId, long sessionHandle)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetVideoCaptureParams(long deviceId, TranscoderCaptureDeviceCaptureParamsVideo captureParamsVideo)
	{
		return -1;
	}
	/**
	 * p_decodedVideoFrame is not filled, so a caller must check for the -1 result before reading
	 * the frame.
	 */
	@Override
	public long captureDeviceGetVideoFrame(long deviceId, TranscoderNativeVideoFrame p_decodedVideoFrame)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetVideoCaptureInput(long deviceId, TranscoderCaptureDeviceCaptureInputVideo captureInputVideo)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetVideoCaptureInput(long deviceId, TranscoderCaptureDeviceCaptureInputVideo captureInputVideo)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetAudioCaptureParams(long deviceId, TranscoderCaptureDeviceCaptureParamsAudio captureParamAudio)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetAudioLevelParams(long deviceId, TranscoderCaptureDeviceAudioLevelParams audioLevelParams)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetAudioLevelData(long deviceId, TranscoderCaptureDeviceAudioLevelData audioLevelData)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetAudioLevelDataLast(long deviceId, TranscoderCaptureDeviceAudioLevelDataSingle audioLevelDataSingle)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetAudioVolume(long deviceId, TranscoderCaptureDeviceAudioVolume volumeInfo)
	{
		return -1;
	}
	

}
