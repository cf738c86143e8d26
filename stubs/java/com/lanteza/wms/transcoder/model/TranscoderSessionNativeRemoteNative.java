// Stand-in for the native transcoder engine: the receiving end of the RPC bridge, decodes each request of TranscoderSessionNativeRemoteBase, calls TranscoderEngine and writes the reply that the caller's parser reads
package com.lanteza.wms.transcoder.model;

import static com.lanteza.wms.transcoder.model.TranscoderSessionNativeRemoteBase.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.engine.TranscoderEngine;

public class TranscoderSessionNativeRemoteNative
{
	/**
	 * One call: the request's values in parameter order, and what the reply carries after the
	 * result (LongRefs, parameter arrays, packet or log lists, frames), in parameter order.
	 */
	private static class Call
	{
		Object[] in;
		List<Object> out = new ArrayList<Object>();

		long l(int i)
		{
			return (Long)in[i];
		}

		@SuppressWarnings("unchecked")
		<T> T get(int i)
		{
			return (T)in[i];
		}

		TranscoderLongByReference ref(int i)
		{
			TranscoderLongByReference ref = new TranscoderLongByReference();
			ref.value = l(i);
			return out(ref);
		}

		@SuppressWarnings("unchecked")
		<T> T out(Object value)
		{
			out.add(value);
			return (T)value;
		}

		/**
		 * The engine call for each method id that TranscoderSessionNativeRemote sends, with the
		 * outputs that the reply of that id holds.
		 */
		long run(TranscoderEngine e, int methodId)
		{
			switch(methodId)
			{
			case METHOD_NATIVEINITIALIZE: return e.nativeInitialize();
			case METHOD_NATIVESHUTDOWN: return e.nativeShutdown();
			case METHOD_CREATEINSTANCE: return e.createInstance();
			case METHOD_DESTROYINSTANCE: return e.destroyInstance(l(0));
			case METHOD_GETLICENSECHALLENGE: return e.getLicenseChallenge(l(0), ref(1));
			case METHOD_SETLICENSERESPONSE: return e.setLicenseResponse(l(0), l(1));
			case METHOD_SETNATIVELIBPATH: return e.setNativeLibPath(l(0), get(1));
			case METHOD_INITINSTANCE: return e.initInstance(l(0));
			case METHOD_VODENCODERRUN: return e.vodEncoderRun(l(0));
			case METHOD_VIDEOPIPELINECREATE: return e.videoPipelineCreate(l(0), 0);	// the second argument is not sent
			case METHOD_VIDEOPIPELINESETGPUID: return e.videoPipelineSetGPUID(l(0), l(1));
			case METHOD_VIDEOPIPELINESETPARAMETERVALUES: return e.videoPipelineSetParameterValues(l(0), out(in[1]));
			case METHOD_VIDEOPIPELINEGETPARAMETERVALUES: return e.videoPipelineGetParameterValues(l(0), out(in[1]));
			case METHOD_VIDEOPIPELINEAPPLYPARAMETERS: return e.videoPipelineApplyParameters(l(0));
			case METHOD_VIDEOPIPELINEINITIALIZE: return e.videoPipelineInitialize(l(0));
			case METHOD_VIDEODECODERCREATE: return e.videoDecoderCreate(l(0), l(1), l(2), l(3), l(4), l(5));
			case METHOD_VIDEODECODERBUFFERSCREATE: return e.videoDecoderBuffersCreate(l(0), l(1));
			case METHOD_VIDEODECODERBUFFERGETVIDEOFRAME: return e.videoDecoderBufferGetVideoFrame(l(0), l(1), out(in[2]));
			case METHOD_VIDEODECODERBUFFERSETOVERLAYVIDEOFRAME: return e.videoDecoderBufferSetOverlayVideoFrame(l(0), l(1), out(in[2]));
			case METHOD_VIDEODECODERSETGPUID: return e.videoDecoderSetGPUID(l(0), l(1));
			case METHOD_VIDEODECODERAPPLYPARAMETERS: return e.videoDecoderApplyParameters(l(0));
			case METHOD_VIDEODECODERSETPARAMETERVALUES: return e.videoDecoderSetParameterValues(l(0), out(in[1]));
			case METHOD_VIDEODECODERGETPARAMETERVALUES: return e.videoDecoderGetParameterValues(l(0), out(in[1]));
			case METHOD_VIDEODECODERINITIALIZE: return e.videoDecoderInitialize(l(0));
			case METHOD_VIDEODECODERDECODECODECCONFIG: return e.videoDecoderDecodeCodecConfig(l(0), get(1), l(2), l(3));
			case METHOD_VIDEODECODERADDFRAME: return e.videoDecoderAddFrame(l(0), get(1), l(2), l(3), l(4), l(5));
			case METHOD_VIDEODECODERDECODE: return e.videoDecoderDecode(l(0), l(1), ref(2), ref(3));
			case METHOD_VIDEODECODERGETFRAME: return e.videoDecoderGetFrame(l(0), l(1), ref(2));
			case METHOD_VIDEODECODERTRANSFERFRAME: return e.videoDecoderTransferFrame(l(0), l(1), l(2));
			case METHOD_VIDEODECODERTRANSFERFRAMESTART: return e.videoDecoderTransferFrameStart(l(0), l(1), l(2));
			case METHOD_VIDEODECODERTRANSFERFRAMESINGLE: return e.videoDecoderTransferFrameSingle(l(0), l(1), l(2), l(3));
			case METHOD_VIDEODECODERTRANSFERFRAMEDONE: return e.videoDecoderTransferFrameDone(l(0), l(1), l(2));
			case METHOD_VIDEODECODERSETFRAMESIZELIMITS: return e.videoDecoderSetFrameSizeLimits(l(0), l(1), l(2), l(3), l(4));
			case METHOD_VIDEODECODERSETCAPTUREDEVICE: return e.videoDecoderSetCaptureDevice(l(0), l(1));
			case METHOD_VIDEOENCODERBUFFERSETSCREATE: return e.videoEncoderBufferSetsCreate(l(0), l(1));
			case METHOD_VIDEOENCODERBUFFERADD: return e.videoEncoderBufferAdd(l(0), l(1), l(2), l(3), l(4), l(5), ref(6));
			case METHOD_VIDEOENCODERBUFFERGETVIDEOFRAME: return e.videoEncoderBufferGetVideoFrame(l(0), l(1), l(2), out(in[3]));
			case METHOD_VIDEOENCODERBUFFERSETOVERLAYVIDEOFRAME: return e.videoEncoderBufferSetOverlayVideoFrame(l(0), l(1), l(2), out(in[3]));
			// the long[] of 39-42 is flagged INOUT, but their reply is the result alone
			case METHOD_VIDEOENCODERBUFFERSETCROP: return e.videoEncoderBufferSetCrop(l(0), l(1), get(2));
			case METHOD_VIDEOENCODERBUFFERSETSOURCERECT: return e.videoEncoderBufferSetSourceRect(l(0), l(1), get(2));
			case METHOD_VIDEOENCODERBUFFERSETPADDING: return e.videoEncoderBufferSetPadding(l(0), l(1), get(2));
			case METHOD_VIDEOENCODERBUFFERSETDESTINATIONRECT: return e.videoEncoderBufferSetDestinationRect(l(0), l(1), get(2));
			case METHOD_VIDEOENCODERADD: return e.videoEncoderAdd(l(0), l(1), l(2), l(3), ref(4));
			case METHOD_VIDEOENCODERSETDEFAULTS: return e.videoEncoderSetDefaults(l(0), l(1), l(2), l(3));
			case METHOD_VIDEOENCODERSETBITRATE: return e.videoEncoderSetBitrate(l(0), l(1), l(2));
			case METHOD_VIDEOENCODERUPDATEBITRATE: return e.videoEncoderUpdateBitrate(l(0), l(1), l(2));
			case METHOD_VIDEOENCODERSETFRAMESIZE: return e.videoEncoderSetFrameSize(l(0), l(1), l(2), l(3));
			case METHOD_VIDEOENCODERSETFRAMEINDEX: return e.videoEncoderSetFrameIndex(l(0), l(1), l(2));
			case METHOD_VIDEOENCODERSETKEYFRAMEFOLLOW: return e.videoEncoderSetKeyFrameFollow(l(0), l(1), l(2));
			case METHOD_VIDEOENCODERSETFRAMERATE: return e.videoEncoderSetFrameRate(l(0), l(1), (Double)in[2]);
			case METHOD_VIDEOENCODERSETGPUID: return e.videoEncoderSetGPUID(l(0), l(1), l(2));
			case METHOD_VIDEOENCODERAPPLYPARAMETERS: return e.videoEncoderApplyParameters(l(0), l(1));
			case METHOD_VIDEOENCODERGETPARAMETERVALUES: return e.videoEncoderGetParameterValues(l(0), l(1), out(in[2]));
			case METHOD_VIDEOENCODERSETPARAMETERVALUES: return e.videoEncoderSetParameterValues(l(0), l(1), out(in[2]));
			case METHOD_VIDEOENCODERINITIALIZE: return e.videoEncoderInitialize(l(0), l(1));
			case METHOD_VIDEOENCODERPREPROCESSFRAME: return e.videoEncoderPreprocessFrame(l(0), l(1), l(2), l(3));
			case METHOD_VIDEOENCODERADDFRAME: return e.videoEncoderAddFrame(l(0), l(1), l(2), l(3), l(4));
			case METHOD_VIDEOENCODERGETENCODEDFRAMES: return e.videoEncoderGetEncodedFrames(l(0), l(1), out(in[2]));
			case METHOD_AUDIODECODERCREATE: return e.audioDecoderCreate(l(0), l(1), l(2), l(3));
			case METHOD_AUDIODECODERAPPLYPARAMETERS: return e.audioDecoderApplyParameters(l(0));
			case METHOD_AUDIODECODERSETCAPTUREDEVICE: return e.audioDecoderSetCaptureDevice(l(0), l(1));
			case METHOD_AUDIODECODERSETPARAMETERVALUES: return e.audioDecoderSetParameterValues(l(0), out(in[1]));
			case METHOD_AUDIODECODERGETPARAMETERVALUES: return e.audioDecoderGetParameterValues(l(0), out(in[1]));
			case METHOD_AUDIODECODERINITIALIZE: return e.audioDecoderInitialize(l(0));
			case METHOD_AUDIODECODERDECODECODECCONFIG: return e.audioDecoderDecodeCodecConfig(l(0), get(1), l(2), l(3));
			case METHOD_AUDIODECODERISFIRSTFRAMEDECODED: return e.audioDecoderIsFirstFrameDecoded(l(0));
			case METHOD_AUDIODECODERDECODEFIRSTFRAME: return e.audioDecoderDecodeFirstFrame(l(0), get(1), l(2), l(3));
			case METHOD_AUDIODECODERDECODEFRAME: return e.audioDecoderDecodeFrame(l(0), get(1), l(2), l(3), l(4), l(5));
			case METHOD_AUDIODECODERCAPTUREFRAME: return e.audioDecoderCaptureFrame(l(0), l(1), ref(2), ref(3));
			case METHOD_AUDIODECODERRESETDECODEDFRAMESTATE: return e.audioDecoderResetDecodedFrameState(l(0));
			case METHOD_AUDIODECODERGETSAMPLERATE: return e.audioDecoderGetSampleRate(l(0), ref(1));
			case METHOD_AUDIODECODERGETCHANNELS: return e.audioDecoderGetChannels(l(0), ref(1));
			case METHOD_AUDIODECODERBUFFERSCREATE: return e.audioDecoderBuffersCreate(l(0), l(1));
			case METHOD_AUDIODECODERBUFFERSALLOCATE: return e.audioDecoderBuffersAllocate(l(0), l(1), l(2), l(3));
			case METHOD_AUDIOENCODERADD: return e.audioEncoderAdd(l(0), l(1), l(2), ref(3));
			case METHOD_AUDIOENCODERSETSAMPLERATE: return e.audioEncoderSetSampleRate(l(0), l(1), l(2));
			case METHOD_AUDIOENCODERSETCHANNELS: return e.audioEncoderSetChannels(l(0), l(1), l(2));
			case METHOD_AUDIOENCODERSETQUALITY: return e.audioEncoderSetQuality(l(0), l(1), (Double)in[2]);
			case METHOD_AUDIOENCODERSETBITRATE: return e.audioEncoderSetBitrate(l(0), l(1), l(2));
			case METHOD_AUDIOENCODERAPPLYPARAMETERS: return e.audioEncoderApplyParameters(l(0), l(1));
			case METHOD_AUDIOENCODERSETPARAMETERVALUES: return e.audioEncoderSetParameterValues(l(0), l(1), out(in[2]));
			case METHOD_AUDIOENCODERGETPARAMETERVALUES: return e.audioEncoderGetParameterValues(l(0), l(1), out(in[2]));
			case METHOD_AUDIOENCODERINITIALIZE: return e.audioEncoderInitialize(l(0), l(1));
			case METHOD_AUDIOENCODERGETHEADERS: return e.audioEncoderGetHeaders(l(0), l(1), out(in[2]));
			case METHOD_AUDIOENCODERADDSAMPLEBUFFER: return e.audioEncoderAddSampleBuffer(l(0), l(1), l(2), out(in[3]));
			// the request holds the instance alone; the reply carries the log list
			case METHOD_GETLOGSTATEMENTS: return e.getLogStatements(l(0), out(new ArrayList<TranscoderLogStatement>()));
			case METHOD_VIDEOSCALERCREATE: return e.videoScalerCreate(l(0));
			case METHOD_VIDEOSCALERSETIMPLEMENTATION: return e.videoScalerSetImplementation(l(0), l(1), l(2));
			case METHOD_VIDEOSCALERINITIALIZE: return e.videoScalerInitialize(l(0));
			}
			throw new IllegalArgumentException("TranscoderSessionNativeRemoteNative: unknown method: "+methodId);
		}
	}

	/**
	 * Runs one request (the packets' bytes joined) on the engine and adds its reply as one packet.
	 */
	public void serializationTest(TranscoderPacket[] request, List<TranscoderPacket> response)
	{
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for(TranscoderPacket packet : request)
			joined.write(packet.buffer, 0, (int)packet.len);
		ByteBuffer msg = ByteBuffer.wrap(joined.toByteArray());
		int methodId = msg.getShort(12);
		Call call = new Call();
		call.in = new Object[msg.getShort(16)];
		msg.position(18+2*call.in.length);
		for(int i=0; i<call.in.length; i++)
			call.in[i] = read(msg, msg.get(18+call.in.length+i));
		long result = call.run(TranscoderEngine.getInstance(), methodId);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream reply = new DataOutputStream(bytes);
		try
		{
			int count = 1+call.out.size();
			reply.writeInt(0);
			reply.writeInt(RPCR);
			reply.writeInt(msg.getInt(8));
			reply.writeShort(methodId);
			reply.writeShort(count);
			reply.writeShort(count);
			reply.writeByte(PARAM_FLAG_IN);
			for(Object value : call.out)
				reply.writeByte(PARAM_FLAG_INOUT);
			reply.writeByte(TYPE_INT64);
			for(Object value : call.out)
				reply.writeByte(value instanceof TranscoderLongByReference ? TYPE_INT64 : value == null || value instanceof TranscoderNativeVideoFrame ? TYPE_TRANSCODERNATIVEVIDEOFRAME : TYPE_ARRAY);
			reply.writeLong(result);
			for(Object value : call.out)
				write(reply, value, methodId);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = bytes.toByteArray();
		packet.len = packet.buffer.length;
		ByteBuffer.wrap(packet.buffer).putInt(packet.buffer.length-8);
		response.add(packet);
	}

	private static Object read(ByteBuffer msg, int type)
	{
		if (type == TYPE_INT64)
			return msg.getLong();
		if (type == TYPE_DOUBLE)
			return msg.getDouble();
		if (type == TYPE_STRING)
			return new String(bytes(msg));	// String.getBytes() wrote it in the platform charset
		if (type == TYPE_BYTES)
			return bytes(msg);
		if (type == TYPE_TRANSCODERNATIVEVIDEOFRAME)
		{
			int size = msg.getInt();
			TranscoderNativeVideoFrame frame = size == 0 ? null : new TranscoderNativeVideoFrame();
			TranscoderNativeVideoFrame.deserialize(frame, msg.array(), msg.position(), true);
			msg.position(msg.position()+size);
			return frame;
		}
		int elementType = msg.get();
		int count = msg.getInt();
		if (elementType == TYPE_TRANSCODERPACKET)
			return new ArrayList<TranscoderPacket>();	// output only, sent with count 0
		if (elementType == TYPE_INT64)	// long[]: elements have no size; null is sent as count 0
		{
			long[] values = count == 0 ? null : new long[count];
			for(int i=0; i<count; i++)
				values[i] = msg.getLong();
			return values;
		}
		TranscoderNativeParameterValue[] values = new TranscoderNativeParameterValue[count];
		for(int i=0; i<count; i++)
		{
			int size = msg.getInt();
			values[i] = new TranscoderNativeParameterValue();
			TranscoderNativeParameterValue.deserialize(values[i], msg.array(), msg.position());
			msg.position(msg.position()+size);
		}
		return values;
	}

	private static byte[] bytes(ByteBuffer msg)
	{
		byte[] value = new byte[msg.getInt()];
		msg.get(value);
		return value;
	}

	/**
	 * An output after the result: a long, or an array [element type][count] of sized records, or
	 * one sized frame record (size 0 for none).
	 */
	private static void write(DataOutputStream reply, Object value, int methodId) throws IOException
	{
		if (value instanceof TranscoderLongByReference)
			reply.writeLong(((TranscoderLongByReference)value).value);
		else if (value instanceof List || value instanceof Object[])
		{
			List<?> elements = value instanceof List ? (List<?>)value : Arrays.asList((Object[])value);
			reply.writeByte(value instanceof Object[] ? TYPE_TRANSCODERNATIVEPARAMETERVALUE : methodId == METHOD_GETLOGSTATEMENTS ? TYPE_TRANSCODERLOGSTATEMENT : TYPE_TRANSCODERPACKET);
			reply.writeInt(elements.size());
			for(Object element : elements)
				writeRecord(reply, element);
		}
		else
			writeRecord(reply, value);
	}

	private static void writeRecord(DataOutputStream reply, Object value) throws IOException
	{
		byte[] bytes = record(value);
		reply.writeInt(bytes.length);
		reply.write(bytes);
	}

	/**
	 * The record that each class's deserialize reads; packets and log statements have no
	 * serialize of their own, so their layouts are written here.
	 */
	private static byte[] record(Object value)
	{
		if (value instanceof TranscoderNativeParameterValue)
		{
			TranscoderNativeParameterValue parameterValue = (TranscoderNativeParameterValue)value;
			byte[] bytes = new byte[parameterValue.getSerializationSize()];
			parameterValue.serialize(bytes, 0);
			return bytes;
		}
		if (value instanceof TranscoderNativeVideoFrame)
		{
			TranscoderNativeVideoFrame frame = (TranscoderNativeVideoFrame)value;
			byte[] bytes = new byte[frame.getSerializationSize(true)];
			frame.serialize(bytes, 0, true);
			return bytes;
		}
		if (value instanceof TranscoderPacket)
		{
			TranscoderPacket packet = (TranscoderPacket)value;
			ByteBuffer bytes = ByteBuffer.allocate(24+(int)packet.len);
			bytes.putLong(packet.timecode).putLong(packet.timecodeOffset).putInt(packet.frameType).putInt((int)packet.len).put(packet.buffer, 0, (int)packet.len);
			return bytes.array();
		}
		if (value instanceof TranscoderLogStatement)
		{
			TranscoderLogStatement logStatement = (TranscoderLogStatement)value;
			byte[] statement = logStatement.statement == null ? new byte[0] : logStatement.statement.getBytes(StandardCharsets.UTF_8);
			ByteBuffer bytes = ByteBuffer.allocate(16+statement.length);
			bytes.putInt(logStatement.level).putInt(logStatement.contextType).putInt(logStatement.contextIndex).putInt(statement.length).put(statement);
			return bytes.array();
		}
		return new byte[0];	// no frame (an overlay cleared)
	}
}
