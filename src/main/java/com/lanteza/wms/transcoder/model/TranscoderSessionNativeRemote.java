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
 * Forwards each ITranscoderSessionNative call through the inherited invoke, tagged with a fixed
 * integer operation code followed by the method's arguments in declaration order. The code, the
 * argument order and the argument count form the call's identity at the receiving end.
 * Renumbering, reordering or dropping an argument changes which operation runs there. Codes are
 * not assigned in method order (88 to 92 sit among lower ones), so new operations must take a code
 * that no method here already uses.
 */
public class  TranscoderSessionNativeRemote  extends TranscoderSessionNativeRemoteBase implements ITranscoderSessionNative
{
	private static final Class<TranscoderSessionNativeRemote> CLASS = TranscoderSessionNativeRemote.class;
	private static final String CLASSNAME = "TranscoderSessionNativeRemote";
	
	public TranscoderSessionNativeRemote()
    {
    	
    }
	
	@Override
	public long getHardwareInfoJSON(TranscoderStringByReference szReturnValue)
	{
		// Answers 0 without forwarding anything, so szReturnValue is left exactly as the caller
		// passed it.
		return 0;
	}

	@Override
	public long nativeInitialize()
	{
		// Initialize is code 1 and createInstance is code 2. Callers order these calls themselves;
		// this class adds no ordering checks.
		return invoke(1);
	}
	@Override
	public long nativeShutdown()
	{
		// Shutdown uses code 90, not a value near initialize's 1. The code is tied to the
		// operation, not to where the method sits in this file.
		return invoke(90);
	}
	
	@Override
	public long createInstance()
   	{
   		return invoke(2);
   	}
	@Override
	public long destroyInstance(long instanceID) {
		// Codes 3 to 7 cover instance lifecycle and licensing, each keyed by instanceID.
		return invoke(3, instanceID);
	}
	@Override
	public long getLicenseChallenge(long instanceID, TranscoderLongByReference p_length) {
		// p_length is passed as the reference object itself so the receiving side can fill in the
		// challenge length.
		return invoke(4, instanceID, p_length);
	}
	@Override
	public long setLicenseResponse(long instanceID, long response) {
		return invoke(5, instanceID, response);
	}
	@Override
	public long setNativeLibPath(long instanceID, String path) {
		return invoke(6, instanceID, path);
	}
	@Override
	public long initInstance(long instanceID) {
		return invoke(7, instanceID);
	}
	
	@Override
	public long vodTranscoderTranscodeFrames(long instanceID, TranscoderNativeVODTranscoderSettings p_vodTranscoderSettings, TranscoderPacket[] packets, List<TranscoderPacket> p_transcoderPackets) {
		// packets is an input array, while p_transcoderPackets is a list the call can append
		// produced packets to. Both go in the same invoke in this order.
		return invoke(8, instanceID, p_vodTranscoderSettings,packets,p_transcoderPackets);
	}

	@Override
	public long vodTranscoderGetCodecConfig(long instanceID, TranscoderNativeVODTranscoderSettings p_vodTranscoderSettings, TranscoderPacket p_configPacket) {
		return invoke(9, instanceID, p_vodTranscoderSettings,p_configPacket);
	}
	@Override
	public long vodEncoderRun(long instanceID) {
		return invoke(10, instanceID);
	}

	@Override
	public long videoPipelineCreate(long instanceID, long source) {
		// Only instanceID is forwarded under code 11; the source argument is not part of this
		// call's payload.
		return invoke(11, instanceID);
	}
	@Override
	public long videoPipelineSetGPUID(long instanceID, long deviceNumber) {
		// Codes 12 to 16 mirror the decoder's GPU, parameter and initialize calls for the
		// pipeline.
		return invoke(12, instanceID, deviceNumber);
	}
	@Override
	public long videoPipelineSetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(13, instanceID, parameterValues);
	}
	@Override
	public long videoPipelineGetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(14, instanceID, parameterValues);
	}
	@Override
	public long videoPipelineApplyParameters(long instanceID) {
		return invoke(15, instanceID);
	}
	@Override
	public long videoPipelineInitialize(long instanceID) {
		return invoke(16, instanceID);
	}

	@Override
	public long videoDecoderCreate(long instanceID, long codecID, long destroy, long width, long height, long destroy1) {
		// Six values are forwarded in parameter order, including both destroy and destroy1. Keep
		// that order in sync with code 17's handler.
		return invoke(17, instanceID, codecID, destroy, width, height, destroy1);
	}
	@Override
	public long videoDecoderBuffersCreate(long instanceID, long numBuffers) {
		return invoke(18, instanceID, numBuffers);
	}
	@Override
	public long videoDecoderBufferGetVideoFrame(long instanceID, long buffer, TranscoderNativeVideoFrame p_videoFrame) {
		return invoke(19, instanceID, buffer, p_videoFrame);
	}
	@Override
	public long videoDecoderBufferSetOverlayVideoFrame(long instanceID, long buffer, TranscoderNativeVideoFrame p_videoFrame) {
		return invoke(20, instanceID, buffer, p_videoFrame);
	}
	@Override
	public long videoDecoderSetGPUID(long instanceID, long deviceNumber) {
		return invoke(21, instanceID, deviceNumber);
	}
	@Override
	public long videoDecoderApplyParameters(long instanceID) {
		return invoke(22,instanceID);
	}
	@Override
	public long videoDecoderSetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(23,instanceID, parameterValues);
	}
	@Override
	public long videoDecoderGetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(24,instanceID, parameterValues);
	}
	@Override
	public long videoDecoderInitialize(long instanceID) {
		return invoke(25,instanceID);
	}
	@Override
	public long videoDecoderDecodeCodecConfig(long instanceID, byte[] data, long len, long nalSize) {
		// data, len and nalSize are forwarded as given. No length check against data.length
		// happens in this class.
		return invoke(26,instanceID,data, len,nalSize);
	}
	@Override
	public long videoDecoderAddFrame(long instanceID, byte[] data, long len, long nalSize, long flags, long width) {
		return invoke(27,instanceID,data, len,nalSize, flags, width);
	}
	@Override
	public long videoDecoderDecode(long instanceID, long bufferID, TranscoderLongByReference p_errCode, TranscoderLongByReference p_bFirstFrame) {
		// p_errCode and p_bFirstFrame are by-reference outputs written by the receiving side.
		return invoke(28,instanceID,bufferID, p_errCode, p_bFirstFrame);
	}
	@Override
	public long videoDecoderGetFrame(long instanceID, long bufferID, TranscoderLongByReference p_errCode) {
		return invoke(29,instanceID,bufferID, p_errCode);
	}
	@Override
	public long videoDecoderTransferFrame(long instanceID, long bufferID, long p_surfaceOrImage) {
		// Codes 30 to 33 cover whole, start, single-row (y) and done transfers. Each passes the
		// same bufferID and p_surfaceOrImage.
		return invoke(30,instanceID,bufferID, p_surfaceOrImage  );
	}
	@Override
	public long videoDecoderTransferFrameStart(long instanceID, long bufferID, long p_surfaceOrImage)
	{
		return invoke(31,instanceID,bufferID, p_surfaceOrImage);
	}
	@Override
	public long videoDecoderTransferFrameSingle(long instanceID, long bufferID, long p_surfaceOrImage, long y)
	{
		return invoke(32,instanceID,bufferID, p_surfaceOrImage, y);
	}
	@Override
	public long videoDecoderTransferFrameDone(long instanceID, long bufferID, long p_surfaceOrImage)
	{
		return invoke(33,instanceID,bufferID, p_surfaceOrImage);
	}
	@Override
	public long videoDecoderSetFrameSizeLimits(long instanceID, long bufferID, long maxWidth, long maxHeight, long maxMemory)
	{
		return invoke(34,instanceID,bufferID, maxWidth, maxHeight, maxMemory);
	}
	@Override
	public long videoDecoderSetCaptureDevice(long instanceID,  long deviceId)
	{
		// Codes 88 and 89 serve the video and audio decoders' capture-device calls respectively.
		// Swapping them would route a device id to the wrong decoder.
		return invoke(88,instanceID, deviceId);
	}
	@Override
	public long videoDecoderGetCaptureInfo(long instanceID,  TranscoderVideoDecoderCaptureInfo videoCaptureInfo)
	{
		// Returns 0 without forwarding, so videoCaptureInfo is never filled by this class.
		return 0;
	}
	@Override
	public long videoEncoderBufferSetsCreate(long instanceID, long destroy) {
		return invoke(35,instanceID, destroy);
	}
	@Override
	public long videoEncoderBufferAdd(long instanceID, long width, long height, long format, long destroy, long direct, TranscoderLongByReference p_bufferID) {
		// p_bufferID is the output slot for the new buffer id, which later feeds
		// videoEncoderAddFrame's bufferID.
		return invoke(36,instanceID, width, height, format, destroy, direct, p_bufferID);
	}
	@Override
	public long videoEncoderBufferGetVideoFrame(long instanceID, long videoEncoderID, long bufferID, TranscoderNativeVideoFrame p_videoFrame) {
		return invoke(37,instanceID, videoEncoderID, bufferID, p_videoFrame);
	}
	@Override
	public long videoEncoderBufferSetOverlayVideoFrame(long instanceID, long videoEncoderID, long bufferID, TranscoderNativeVideoFrame p_videoFrame) {
		return invoke(38,instanceID, videoEncoderID, bufferID, p_videoFrame);
	}
	@Override
	public long videoEncoderBufferSetCrop(long instanceID, long videoEncoderID, long[] cropRect) {
		// Codes 39 to 42 each pass a long[] rectangle or padding array unchanged. Its layout is
		// defined by the receiving handler.
		return invoke(39,instanceID, videoEncoderID, cropRect);
	}
	@Override
	public long videoEncoderBufferSetSourceRect(long instanceID, long videoEncoderID, long[] sourceRect) {
		return invoke(40,instanceID, videoEncoderID, sourceRect);
	}
	@Override
	public long videoEncoderBufferSetPadding(long instanceID, long videoEncoderID, long[] padding) {
		return invoke(41,instanceID, videoEncoderID, padding);
	}
	@Override
	public long videoEncoderBufferSetDestinationRect(long instanceID, long videoEncoderID, long[] destinationRect) {
		return invoke(42,instanceID, videoEncoderID, destinationRect);
	}
	
	
	@Override
	public long videoEncoderAdd(long instanceID, long presetID, long encodedWidth, long encodedHeight, TranscoderLongByReference p_videoEncoderID) {
		// p_videoEncoderID receives the new encoder's id, which the later videoEncoder* calls take
		// as videoEncoderID.
		return invoke(43,instanceID, presetID,  encodedWidth, encodedHeight, p_videoEncoderID);
	}
	@Override
	public long videoEncoderSetDefaults(long instanceID, long videoEncoderID, long renderingMode, long scalerDestroy) {
		return invoke(44,instanceID, videoEncoderID, renderingMode, scalerDestroy);
	}
	@Override
	public long videoEncoderSetBitrate(long instanceID, long videoEncoderID, long bitrate) {
		return invoke(45,instanceID, videoEncoderID, bitrate);
	}
	
	@Override
	public long videoEncoderUpdateBitrate(long instanceID, long videoEncoderID, long targetBitrate) {
		// Uses code 92, separate from videoEncoderSetBitrate's 45. The two bitrate calls must keep
		// distinct codes so the receiving end can tell them apart.
		return invoke(92,instanceID, videoEncoderID, targetBitrate);
	}
	@Override
	public long videoEncoderSetFrameSize(long instanceID, long videoEncoderID, long frameWidth, long frameHeight) {
		return invoke(46,instanceID, videoEncoderID, frameWidth, frameHeight);
	}
	@Override
	public long videoEncoderSetFrameIndex(long instanceID, long videoEncoderID, long frameIndex) {
		return invoke(47,instanceID, videoEncoderID, frameIndex);
	}
	@Override
	public long videoEncoderSetKeyFrameFollow(long instanceID, long videoEncoderID, long keyframeFollow) {
		return invoke(48,instanceID, videoEncoderID, keyframeFollow);
	}
	@Override
	public long videoEncoderSetFrameRate(long instanceID, long videoEncoderID, double frameRate) {
		// frameRate stays a double in the argument list, unlike the long values around it.
		return invoke(49,instanceID, videoEncoderID, frameRate);
	}
	@Override
	public long videoEncoderSetGPUID(long instanceID, long videoEncoderID, long gpuId) {
		return invoke(50,instanceID, videoEncoderID, gpuId);
	}
	@Override
	public long videoEncoderApplyParameters(long instanceID, long videoEncoderID) {
		return invoke(51,instanceID, videoEncoderID);
	}
	@Override
	public long videoEncoderGetParameterValues(long instanceID, long videoEncoderID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(52,instanceID, videoEncoderID, parameterValues);
	}	
	@Override
	public long videoEncoderSetParameterValues(long instanceID, long videoEncoderID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(53,instanceID, videoEncoderID, parameterValues);
	}	
	@Override
	public long videoEncoderInitialize(long instanceID, long videoEncoderID) {
		return invoke(54,instanceID, videoEncoderID);
	}	
	@Override
	public long videoEncoderPreprocessFrame(long instanceID, long videoEncoderID, long sequence, long timestamp) {
		return invoke(55,instanceID, videoEncoderID, sequence, timestamp);
	}
	@Override
	public long videoEncoderAddFrame(long instanceID, long videoEncoderID, long flags, long timestamp, long bufferID) {
		return invoke(56,instanceID, videoEncoderID, flags, timestamp, bufferID);
	}	
	@Override
	public long videoEncoderGetEncodedFrames(long instanceID, long videoEncoderID,  List<TranscoderPacket> p_packetList ) {
		// p_packetList is the destination list for encoded output, not an input.
		return invoke(57,instanceID, videoEncoderID, p_packetList);
	}	

	// AUDIO DECODER
	@Override
	public long audioDecoderCreate(long instanceID, long codecID, long destroy, long samplesPerBuffer) {
		return invoke(58,instanceID, codecID, destroy, samplesPerBuffer);
	}
	@Override
	public long audioDecoderApplyParameters(long instanceID) {
		return invoke(60,instanceID);
	}
	@Override
	public long audioDecoderSetCaptureDevice(long instanceID, long deviceId)
	{
		return invoke(89,instanceID, deviceId);
	}
	@Override
	public long audioDecoderAddAudioResampler(long instanceID, TranscoderNativeAudioResamplerParameters p_resamplerParameters)
	{
		// The resampler parameters are not forwarded; the call always returns 0.
		return 0;
	}
	@Override
	public long audioDecoderSetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(61,instanceID, parameterValues);
	}
	@Override
	public long audioDecoderGetParameterValues(long instanceID,TranscoderNativeParameterValue[] parameterValues ) {
		return invoke(62,instanceID, parameterValues);
		
	}
	@Override
	public long audioDecoderInitialize(long instanceID) {
		return invoke(63,instanceID);
	}
	@Override
	public long audioDecoderDecodeCodecConfig(long instanceID, byte[] byteAry, long mem, long length) {
		// Codes 64, 66 and 67 forward the byte array together with mem and length exactly as
		// received.
		return invoke(64,instanceID, byteAry,  mem, length);
	}
	@Override
	public long audioDecoderIsFirstFrameDecoded(long instanceID) {
		return invoke(65,instanceID);
		
	}
	@Override
	public long audioDecoderDecodeFirstFrame(long instanceID, byte[] byteAry, long mem, long length) {
		return invoke(66,instanceID, byteAry, mem, length);
	}
	@Override
	public long audioDecoderDecodeFrame(long instanceID, byte[] byteAry, long mem, long length, long i, long timescale) {
		// i and timescale trail the buffer arguments. The order must match code 67's handler.
		return invoke(67,instanceID, byteAry, mem, length, i, timescale);
	}
	@Override
	public long audioDecoderGetAudioFrame(long instanceID, long toneRegenDestroy, TranscoderNativeAudioFrame p_nativeAudioFrame)
	{
		// Returns 0 without forwarding and leaves p_nativeAudioFrame untouched. Callers get no
		// decoded audio frame from this method.
		return 0;
	}
	@Override
	public long audioDecoderUpdateAudioFrame(long instanceID, long toneRegenDestroy, TranscoderNativeAudioFrame p_nativeAudioFrame)
	{
		// Same as audioDecoderGetAudioFrame: returns 0 and never writes p_nativeAudioFrame.
		return 0;
	}
	@Override
	public long audioDecoderCaptureFrame(long instanceID, long toneRegenDestroy, TranscoderLongByReference p_bufferID, TranscoderLongByReference p_bCaptureStarted)
	{
		// Code 91 carries toneRegenDestroy and two by-reference outputs, so the receiver can
		// report both a buffer id and whether capture started.
		return invoke(91,instanceID, toneRegenDestroy, p_bufferID, p_bCaptureStarted);
	}
	@Override
	public long audioDecoderResetDecodedFrameState(long instanceID) {
		return invoke(68,instanceID);
	}
	@Override
	public long audioDecoderGetSampleRate(long instanceID, TranscoderLongByReference p_sampleRate) {
		return invoke(69, instanceID, p_sampleRate);
	}
	@Override
	public long audioDecoderGetChannels(long instanceID, TranscoderLongByReference p_channelCount) {
		return invoke(70, instanceID, p_channelCount);
	}
	@Override
	public long audioDecoderBuffersCreate(long instanceID, long bufferCount) {
		return invoke(71, instanceID, bufferCount);
	}
	@Override
	public long audioDecoderBuffersAllocate(long instanceID, long audioDecoderID, long samplesPerChannel, long bufferID) {
		// audioDecoderID precedes samplesPerChannel and bufferID here, unlike the instance-only
		// decoder calls.
		return invoke(72, instanceID, audioDecoderID, samplesPerChannel, bufferID);
	}

	@Override
	public long audioEncoderAdd(long instanceID, long presetID, long sampleRate, TranscoderLongByReference p_audioEncoderID) {
		// p_audioEncoderID receives the new encoder id. The later audioEncoder* calls take that id
		// as a plain long.
		return invoke(73, instanceID, presetID, sampleRate, p_audioEncoderID);
	}
	@Override
	public long audioEncoderSetSampleRate(long instanceID, long sampleRate, long p_audioEncoderID) {
		// Argument order is sampleRate, then encoder id. Codes 74, 75 and 77 put the value before
		// the id, while 76 and 78 to 83 put the id first.
		return invoke(74, instanceID, sampleRate, p_audioEncoderID);
	}
	@Override
	public long audioEncoderSetChannels(long instanceID, long channels, long p_audioEncoderID) {
		return invoke(75, instanceID, channels, p_audioEncoderID);
	}
	@Override
	public long audioEncoderSetQuality(long instanceID, long p_audioEncoderID, double quality) {
		// quality is a double and comes after the encoder id.
		return invoke(76, instanceID, p_audioEncoderID, quality);
	}
	@Override
	public long audioEncoderSetBitrate(long instanceID, long bitrate, long p_audioEncoderID) {
		return invoke(77, instanceID, bitrate, p_audioEncoderID);
	}
	@Override
	public long audioEncoderApplyParameters(long instanceID, long p_audioEncoderID) {
		return invoke(78, instanceID, p_audioEncoderID);
	}	
	@Override
	public long audioEncoderSetParameterValues(long  instanceID, long p_audioEncoderID, TranscoderNativeParameterValue[] parameterValues) {
		return invoke(79, instanceID, p_audioEncoderID, parameterValues);
	}
	@Override
	public long audioEncoderGetParameterValues(long instanceID, long p_audioEncoderID, TranscoderNativeParameterValue[] parameterValues    ) {
		return invoke(80, instanceID, p_audioEncoderID, parameterValues);
	}
	@Override
	public long audioEncoderInitialize(long instanceID, long p_audioEncoderID) {
		return invoke(81, instanceID, p_audioEncoderID);
	}
	@Override
	public long audioEncoderGetHeaders(long instanceID, long p_audioEncoderID, List<TranscoderPacket> audioPacketList) {
		// audioPacketList collects header packets from the encoder.
		return invoke(82, instanceID, p_audioEncoderID, audioPacketList);
	}
	@Override
	public long audioEncoderAddSampleBuffer(long instanceID, long p_audioEncoderID, long clean, List<TranscoderPacket> audioPacketList ) {
		// clean is forwarded between the encoder id and the output list that receives encoded
		// packets.
		return invoke(83, instanceID, p_audioEncoderID, clean, audioPacketList);
	}
	@Override
	public long audioEncoderAddAudioResampler(long instanceID, long p_audioEncoderID, TranscoderNativeAudioResamplerParameters p_resamplerParameters)
	{
		// Returns 0 without forwarding the resampler parameters to the encoder.
		return 0;
	}
	@Override
	public long getLogStatements(long instanceID, List<TranscoderLogStatement>  logStatements)
	{
		// logStatements is a list the receiving side can append log entries to.
		return invoke(84, instanceID, logStatements);
		
	}
	@Override
	public long videoScalerCreate(long instanceID)
	{
		return invoke(85, instanceID);
	}
	@Override
	public long videoScalerSetImplementation(long instanceID, long videoScalerID, long videoScalingImplementation)
	{
		// Codes 85 to 87 cover scaler create, implementation choice and initialize. Only the
		// implementation call carries a scaler id.
		return invoke(86, instanceID,videoScalerID, videoScalingImplementation);
	}
	@Override
	public long videoScalerInitialize(long instanceID)
	{
		return invoke(87, instanceID);
	}
	@Override
	public long thumbnailerGetVideoFrame(long instanceID, ThumbnailerRequest thumbnailRequest, ThumbnailerResponse thumbnailResponse)
	{
		// From here to the end of the class, thumbnail and capture-manager/device calls return -1
		// and send nothing. Their results differ from the 0 returned by the other non-forwarding
		// methods above.
		return -1;
	}
	@Override
	public long captureManagerInit()
	{
		return -1;
	}
	@Override
	public long captureManagerSetPath(long instanceID, String szPath)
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
	public long captureDeviceGetInfo(long instanceID, long deviceId, TranscoderCaptureDeviceInfo captureDeviceInfo)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetSessionInfo(long instanceID, TranscoderCaptureSessionInfo captureSessionInfo)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetVideoCaptureTarget(long instanceID, TranscoderCaptureTargetVideo videoCaptureTarget)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetActiveState(long instanceID, TranscoderCaptureDeviceStateInfo activeState)
	{
		return -1;
	}
	@Override
	public long captureDeviceResetTimecodeSyncToWallClock(long instanceID)
	{
		return -1;
	}
	@Override
	public long captureDeviceStartSessionParameterValues(long instanceID, TranscoderLongByReference p_sessionHandle)
	{
		return -1;
	}
	@Override
	public long captureDeviceEndSessionParameterValues(long instanceID, long sessionHandle)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetParameterValues(long instanceID, long sessionHandle, TranscoderNativeParameterValue[] parameterValues)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetParameterValues(long instanceID, long sessionHandle, TranscoderNativeParameterValue[] parameterValues)
	{
		return -1;
	}
	@Override
	public long captureDeviceSaveParameterValues(long instanceID, long sessionHandle)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetVideoCaptureParams(long instanceID, TranscoderCaptureDeviceCaptureParamsVideo captureParamsVideo)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetVideoFrame(long instanceID, TranscoderNativeVideoFrame p_decodedVideoFrame)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetVideoCaptureInput(long instanceID, TranscoderCaptureDeviceCaptureInputVideo captureInputVideo)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetVideoCaptureInput(long instanceID, TranscoderCaptureDeviceCaptureInputVideo captureInputVideo)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetAudioCaptureParams(long instanceID, TranscoderCaptureDeviceCaptureParamsAudio captureParamAudio)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetAudioLevelParams(long instanceID, TranscoderCaptureDeviceAudioLevelParams audioLevelParams)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetAudioLevelData(long instanceID, TranscoderCaptureDeviceAudioLevelData audioLevelData)
	{
		return -1;
	}
	@Override
	public long captureDeviceGetAudioLevelDataLast(long instanceID, TranscoderCaptureDeviceAudioLevelDataSingle audioLevelDataSingle)
	{
		return -1;
	}
	@Override
	public long captureDeviceSetAudioVolume(long instanceID, TranscoderCaptureDeviceAudioVolume volumeInfo)
	{
		return -1;
	}
	

}
