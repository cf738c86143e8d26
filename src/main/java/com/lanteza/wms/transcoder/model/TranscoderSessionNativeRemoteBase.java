/*
 * Builds binary RPC request messages for numbered native methods, runs each one through an
 * in-process TranscoderSessionNativeRemoteNative, and decodes the reply. Each invoke overload that
 * sends a message follows one path. It takes an id from a static counter shared by all instances,
 * then sizes a byte array and fills it: a 16-byte header, a 2-byte parameter count, one flag byte
 * and one type byte per parameter, then the values. It writes the header last, hands the request
 * to execute, and passes the response to the parseResponse overload that fits the expected reply.
 * Every reply starts with a 64-bit result; further values update the caller's by-reference longs,
 * arrays, lists or frames. Exceptions are logged rather than thrown, and a parse returns -1 when
 * the reply fails before its result is read.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instances hold only their own nativeTest; the invoke counter is static, so ids rise across every
 * instance in the process. The invoke overloads are protected and take a method id chosen by the
 * caller, so this class only encodes, sends and decodes. It never decides which method to run.
 */
public class TranscoderSessionNativeRemoteBase
{

	/**
	 * Logger key for every warning and error written here; the parse methods spell the class name
	 * inline in their messages instead of using CLASSNAME.
	 */
	private final static Class<TranscoderSessionNativeRemoteBase> CLASS = TranscoderSessionNativeRemoteBase.class;
	/**
	 * Prefix for the invoke log lines, followed by the overload's signature label in brackets.
	 */
	private final static String CLASSNAME = "TranscoderSessionNativeRemoteBase";
	/**
	 * Per-instance endpoint that execute hands every serialized request to. Each object of this
	 * class creates its own, so two instances never share one.
	 */
	TranscoderSessionNativeRemoteNative nativeTest = new TranscoderSessionNativeRemoteNative();

	/**
	 * Method ids go into the 2-byte method field of the RPC header through fillMessageHeader. No
	 * invoke overload checks them, so whatever int the caller passes is written as given.
	 */
	public static final int METHOD_NATIVEINITIALIZE = 1;
	public static final int METHOD_CREATEINSTANCE = 2;
	public static final int METHOD_DESTROYINSTANCE = 3;
	public static final int METHOD_GETLICENSECHALLENGE = 4;
	public static final int METHOD_SETLICENSERESPONSE = 5;
	public static final int METHOD_SETNATIVELIBPATH = 6;
	
	public static final int METHOD_INITINSTANCE = 7;

	public static final int METHOD_VODTRANSCODERTRANSCODEFRAMES = 8;
	public static final int METHOD_VODTRANSCODERGETCODECCONFIG = 9;
	public static final int METHOD_VODENCODERRUN = 10;

	public static final int METHOD_VIDEOPIPELINECREATE = 11;
	public static final int METHOD_VIDEOPIPELINESETGPUID = 12;
	public static final int METHOD_VIDEOPIPELINESETPARAMETERVALUES = 13;
	public static final int METHOD_VIDEOPIPELINEGETPARAMETERVALUES = 14;
	public static final int METHOD_VIDEOPIPELINEAPPLYPARAMETERS = 15;
	public static final int METHOD_VIDEOPIPELINEINITIALIZE = 16;
	
	public static final int METHOD_VIDEODECODERCREATE = 17;
	public static final int METHOD_VIDEODECODERBUFFERSCREATE = 18;
	public static final int METHOD_VIDEODECODERBUFFERGETVIDEOFRAME = 19;
	public static final int METHOD_VIDEODECODERBUFFERSETOVERLAYVIDEOFRAME = 20;
	public static final int METHOD_VIDEODECODERSETGPUID = 21;
	public static final int METHOD_VIDEODECODERAPPLYPARAMETERS = 22;
	public static final int METHOD_VIDEODECODERSETPARAMETERVALUES = 23;
	public static final int METHOD_VIDEODECODERGETPARAMETERVALUES = 24;
	public static final int METHOD_VIDEODECODERINITIALIZE = 25;
	public static final int METHOD_VIDEODECODERDECODECODECCONFIG = 26;
	public static final int METHOD_VIDEODECODERADDFRAME = 27;
	public static final int METHOD_VIDEODECODERDECODE = 28;
	public static final int METHOD_VIDEODECODERGETFRAME = 29;
	public static final int METHOD_VIDEODECODERTRANSFERFRAME = 30;
	public static final int METHOD_VIDEODECODERTRANSFERFRAMESTART = 31;
	public static final int METHOD_VIDEODECODERTRANSFERFRAMESINGLE = 32;
	public static final int METHOD_VIDEODECODERTRANSFERFRAMEDONE = 33;
	public static final int METHOD_VIDEODECODERSETFRAMESIZELIMITS = 34;
	
	public static final int METHOD_VIDEOENCODERBUFFERSETSCREATE = 35;
	public static final int METHOD_VIDEOENCODERBUFFERADD = 36;
	public static final int METHOD_VIDEOENCODERBUFFERGETVIDEOFRAME = 37;
	public static final int METHOD_VIDEOENCODERBUFFERSETOVERLAYVIDEOFRAME = 38;
	public static final int METHOD_VIDEOENCODERBUFFERSETCROP = 39;
	public static final int METHOD_VIDEOENCODERBUFFERSETSOURCERECT = 40;
	public static final int METHOD_VIDEOENCODERBUFFERSETPADDING = 41; 
	public static final int METHOD_VIDEOENCODERBUFFERSETDESTINATIONRECT = 42; 
	public static final int METHOD_VIDEOENCODERADD = 43;
	public static final int METHOD_VIDEOENCODERSETDEFAULTS = 44;
	public static final int METHOD_VIDEOENCODERSETBITRATE = 45;
	public static final int METHOD_VIDEOENCODERSETFRAMESIZE = 46;
	public static final int METHOD_VIDEOENCODERSETFRAMEINDEX = 47;
	public static final int METHOD_VIDEOENCODERSETKEYFRAMEFOLLOW = 48;
	public static final int METHOD_VIDEOENCODERSETFRAMERATE = 49;
	public static final int METHOD_VIDEOENCODERSETGPUID = 50;
	public static final int METHOD_VIDEOENCODERAPPLYPARAMETERS = 51;
	public static final int METHOD_VIDEOENCODERGETPARAMETERVALUES = 52;
	public static final int METHOD_VIDEOENCODERSETPARAMETERVALUES = 53;
	public static final int METHOD_VIDEOENCODERINITIALIZE = 54;
	public static final int METHOD_VIDEOENCODERPREPROCESSFRAME = 55;
	public static final int METHOD_VIDEOENCODERADDFRAME = 56;
	public static final int METHOD_VIDEOENCODERGETENCODEDFRAMES = 57;

	public static final int METHOD_AUDIODECODERCREATE = 58;
	public static final int METHOD_AUDIODECODERAPPLYPARAMETERS = 60;
	public static final int METHOD_AUDIODECODERSETPARAMETERVALUES = 61;
	public static final int METHOD_AUDIODECODERGETPARAMETERVALUES = 62;
	public static final int METHOD_AUDIODECODERINITIALIZE = 63;
	public static final int METHOD_AUDIODECODERDECODECODECCONFIG = 64;
	public static final int METHOD_AUDIODECODERISFIRSTFRAMEDECODED = 65;
	public static final int METHOD_AUDIODECODERDECODEFIRSTFRAME = 66;
	public static final int METHOD_AUDIODECODERDECODEFRAME = 67;
	public static final int METHOD_AUDIODECODERRESETDECODEDFRAMESTATE = 68;
	public static final int METHOD_AUDIODECODERGETSAMPLERATE = 69;
	public static final int METHOD_AUDIODECODERGETCHANNELS = 70;
	public static final int METHOD_AUDIODECODERBUFFERSCREATE = 71;
	public static final int METHOD_AUDIODECODERBUFFERSALLOCATE = 72;

	public static final int METHOD_AUDIOENCODERADD = 73;
	public static final int METHOD_AUDIOENCODERSETSAMPLERATE = 74;
	public static final int METHOD_AUDIOENCODERSETCHANNELS = 75;
	public static final int METHOD_AUDIOENCODERSETQUALITY = 76;
	public static final int METHOD_AUDIOENCODERSETBITRATE = 77;
	public static final int METHOD_AUDIOENCODERAPPLYPARAMETERS = 78;
	public static final int METHOD_AUDIOENCODERSETPARAMETERVALUES = 79;
	public static final int METHOD_AUDIOENCODERGETPARAMETERVALUES = 80;
	public static final int METHOD_AUDIOENCODERINITIALIZE = 81;
	public static final int METHOD_AUDIOENCODERGETHEADERS = 82;
	public static final int METHOD_AUDIOENCODERADDSAMPLEBUFFER = 83;
	
	public static final int METHOD_GETLOGSTATEMENTS = 84;
	public static final int METHOD_VIDEOSCALERCREATE = 85;
	public static final int METHOD_VIDEOSCALERSETIMPLEMENTATION = 86;
	public static final int METHOD_VIDEOSCALERINITIALIZE = 87;
	public static final int METHOD_VIDEODECODERSETCAPTUREDEVICE = 88;
	public static final int METHOD_AUDIODECODERSETCAPTUREDEVICE = 89;
	public static final int METHOD_NATIVESHUTDOWN = 90;
	
    public static final int METHOD_AUDIODECODERCAPTUREFRAME = 91;
    
    public static final int METHOD_VIDEOENCODERUPDATEBITRATE = 92;
			
	/**
	 * Labels that tie a log line to the invoke overload that wrote it. Each overload stores one in
	 * its local signature variable, and it appears only in warn and error messages, never in the
	 * message bytes. Numbering does not follow declaration order: the handle-plus-five-inputs
	 * overload uses SIGNATURE_27.
	 */
	public final static int SIGNATURE_1 = 1;
	public final static int SIGNATURE_2 = 2;
	public final static int SIGNATURE_3 = 3;
	public final static int SIGNATURE_4 = 4;
	public final static int SIGNATURE_5 = 5;
	public final static int SIGNATURE_6 = 6;
	public final static int SIGNATURE_7 = 7;
	public final static int SIGNATURE_8 = 8;
	public final static int SIGNATURE_9 = 9;
	public final static int SIGNATURE_10 = 10;
	public final static int SIGNATURE_11 = 11;
	public final static int SIGNATURE_12 = 12;
	public final static int SIGNATURE_13 = 13;
	public final static int SIGNATURE_14 = 14;
	public final static int SIGNATURE_15 = 15;
	public final static int SIGNATURE_16 = 16;
	public final static int SIGNATURE_17 = 17;
	public final static int SIGNATURE_18 = 18;
	public final static int SIGNATURE_19 = 19;
	public final static int SIGNATURE_20 = 20;
	public final static int SIGNATURE_21 = 21;
	public final static int SIGNATURE_22 = 22;
	public final static int SIGNATURE_23 = 23;
	public final static int SIGNATURE_24 = 24;
	public final static int SIGNATURE_25 = 25;
	public final static int SIGNATURE_26 = 26;
	public final static int SIGNATURE_27 = 27;

	/**
	 * Value of the per-parameter flag byte in a request's flag block. The invoke overloads set
	 * INOUT on the by-reference longs, arrays, lists and frames they send, and IN on plain inputs.
	 */
	public final static int PARAM_FLAG_IN = 0;
	public final static int PARAM_FLAG_INOUT = 1;

	/**
	 * Written as the second 4-byte word of every request by fillMessageHeader, right after the
	 * length.
	 */
	public final static int RPCC = 0x72706363;						// rpcc (client)
	public final static int RPCR = 0x72706372;						// rpcr (return)
	
	/**
	 * Field widths in bytes. The atom header is the 4-byte length plus the 4-byte tag. The RPC
	 * header is a 4-byte invoke id, a 2-byte method id and a 2-byte count, as fillMessageHeader
	 * writes them. SIZE_SIZE is the 4-byte length or count prefix in front of strings, byte
	 * slices, arrays and serialized objects.
	 */
	public final static int SIZE_ATOM_HEADER = 8;
	public final static int SIZE_RPC_HEADER = 8;
	public final static int SIZE_PARAM_COUNT = 2;
	public final static int SIZE_PARAM_FLAGS = 1;
	public final static int SIZE_PARAM_TYPE = 1;
	public final static int SIZE_BOOLEAN = 1;
	public final static int SIZE_INT32 = 4;
	public final static int SIZE_INT64 = 8;
	public final static int SIZE_DOUBLE = 8;
	public final static int SIZE_SIZE = 4;


	/**
	 * Value of the one type byte per parameter in request and reply type blocks. 1 to 7 are scalar
	 * and container kinds, and 20 to 24 tag the model types used as values. An ARRAY value in the
	 * data section starts with its own element type byte and a 4-byte count.
	 */
	public final static int TYPE_BOOLEAN = 1;
	public final static int TYPE_INT32 = 2;
	public final static int TYPE_INT64 = 3;
	public final static int TYPE_DOUBLE = 4;
	public final static int TYPE_STRING = 5;
	public final static int TYPE_BYTES = 6;
	public final static int TYPE_ARRAY = 7;
	public final static int TYPE_TRANSCODERNATIVEVODTRANSCODERSETTINGS = 20;
	public final static int TYPE_TRANSCODERPACKET = 21;
	public final static int TYPE_TRANSCODERNATIVEPARAMETERVALUE = 22;
	public final static int TYPE_TRANSCODERNATIVEVIDEOFRAME = 23;
	public final static int TYPE_TRANSCODERLOGSTATEMENT = 24;

	public static TranscoderNativeVODTranscoderSettings tmp1;
	public static TranscoderPacket tmp2;
	public static TranscoderNativeParameterValue tmp3;
	public static TranscoderNativeVideoFrame tmp4;
	public static TranscoderLogStatement tmp5;
	
    /**
     * Starting result of every invoke overload. A caller gets it back when an exception is thrown
     * before the reply is parsed, whereas a reply that fails to parse yields -1 from the parse
     * methods.
     */
    public static long SUCCESS_OK = 0;

    /**
     * Writes a byte range behind a 4-byte length prefix and returns the offset just past it. Null
     * handling and sizing rules are those of the six-argument form it delegates to.
     */
    public static int byteArrayToByteArray(byte[] val, int valOffset, int valLen, byte[] buffer, int offset)
    {
    	return byteArrayToByteArray(val, valOffset, valLen, buffer, offset, true);
    }
    
    /**
     * Writes a 4-byte length prefix and, when addData is true, valLen bytes copied from val
     * starting at valOffset, then returns the offset after what was written. A null val writes a
     * zero length and nothing else, whatever valLen is. With addData false only the prefix is
     * written, and the caller must place the data. Example: valLen 5 at offset 20 puts the length
     * in 20 to 23 and the data in 24 to 28, and returns 29. The buffer must already have room for
     * 4 + valLen bytes, or System.arraycopy throws.
     */
    public static int byteArrayToByteArray(byte[] val, int valOffset, int valLen, byte[] buffer, int offset, boolean addData)
    {
    	if(val != null)
    	{
        	BufferUtils.intToByteArray(valLen, buffer, offset, 4);
    		offset += 4;
    		if(addData)
    		{
    			System.arraycopy(val, valOffset, buffer, offset, valLen);
    			offset += valLen;
    		}
    	} 
    	else
    	{
    		BufferUtils.intToByteArray(0, buffer, offset, 4);
    		offset += 4;
    	}

    	return offset;
    }
    
    /**
     * Returns the number of bytes stringToByteArray will write for val: the 4-byte prefix plus the
     * length of val.getBytes(). getBytes uses the platform default charset, so this counts encoded
     * bytes, not characters. Null gives 4 and "abc" gives 7. Invoke overloads add this to dataLen
     * before allocating, so it must agree with stringToByteArray or the final offset check will
     * report a mismatch.
     */
    public static int stringToSize(String val)
    {
    	int valBytesLen = 0;
    	if(val != null)
    	{
    		byte[] valBytes = val.getBytes();
    		if(valBytes != null)
    			valBytesLen = valBytes.length;
    	}
    	return SIZE_SIZE+valBytesLen;	
    }
    
    /**
     * Writes val as a 4-byte byte count followed by its default-charset bytes and returns the next
     * offset. A null is written as a zero count with no bytes, the same as an empty string, so the
     * two look identical in the message. Example: "abc" at offset 30 puts 3 in 30 to 33, the bytes
     * in 34 to 36, and returns 37.
     */
    public static int stringToByteArray(String val, byte[] buffer, int offset)
    {
    	if(val != null)
    	{
    		byte[] valBytes = val.getBytes();
        	BufferUtils.intToByteArray(valBytes.length, buffer, offset, 4);
    		offset += 4;
    		System.arraycopy(valBytes, 0, buffer, offset, valBytes.length);
    		offset += valBytes.length;
    	} 
    	else
    	{
    		BufferUtils.intToByteArray(0, buffer, offset, 4);
    		offset += 4;
    	}

    	return offset;
    }

 	/**
 	 * Runs one request through the in-process endpoint. The request is serialized into packets,
 	 * and nativeTest.serializationTest fills a fresh list with reply packets. Each reply packet is
 	 * then appended whole, from offset 0 for len bytes, to the response's fragment list. The parse
 	 * methods later read those bytes through toArray on the same response object, so execute must
 	 * run before any parse.
 	 */
 	private void execute(TranscoderSessionNativeRemoteRequest requestHandler, TranscoderSessionNativeRemoteResponse responseHandler)
	{
 		TranscoderPacket[] buffer = requestHandler.serialize();


 		List<TranscoderPacket> responseList = new ArrayList<TranscoderPacket>();
 	 	
 		// The reply list starts empty on every call, so replies from earlier calls never mix into
 		// this response.
 		nativeTest.serializationTest(buffer, responseList);
 		

 		PacketFragmentList responseFragments = responseHandler.getFragments();
 		
		// Reply packets are appended in the order the endpoint added them; len is cast to int for
		// the fragment length.
		for(TranscoderPacket responseBuffer : responseList)
		{
 			responseFragments.addPacketFragment(new PacketFragment(responseBuffer.buffer, 0, (int)responseBuffer.len));
		}
	}
 		                	
 	/**
 	 * Bytes before the first parameter value: 8 for the atom header, 8 for the RPC header, 2 for
 	 * the count, then one flag byte and one type byte per parameter, so 18 + 2n. Example: two
 	 * parameters give 22, and the first value starts at offset 22. Element type bytes and length
 	 * prefixes inside the data are not counted here; callers add them to dataLen.
 	 */
 	private int getMessageHeaderSize(int numParams)
	{
 		return SIZE_ATOM_HEADER+SIZE_RPC_HEADER+SIZE_PARAM_COUNT+SIZE_PARAM_FLAGS*numParams+SIZE_PARAM_TYPE*numParams;	
	}

 	/**
 	 * Shared by all instances. incrementAndGet keeps ids distinct even under concurrent calls, and
 	 * the first id handed out is 1. Every invoke overload takes an id, including the two that
 	 * build no message.
 	 */
 	private static AtomicLong nextInvokeId = new AtomicLong(0);
	
 	/**
 	 * Writes the 16-byte header at offset: invokeLen in 4 bytes, the RPCC tag in 4, invokeId in a
 	 * 4-byte field, methodId in 2 and numParams in 2. Callers pass invokeLen as the whole message
 	 * length minus the 8-byte atom header, so for a 38-byte message it is 30. Callers write the
 	 * parameter body first and call this last; it fills bytes 0 to 15, which the body step
 	 * skipped.
 	 */
 	private void fillMessageHeader(byte[] buffer, int offset, int invokeLen, long invokeId, int methodId, int numParams)
 	{
		// invokeLen counts the RPC header and everything after it, but not these 8 atom-header
		// bytes.
		BufferUtils.intToByteArray(invokeLen, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(RPCC, buffer, offset, 4);
		offset += 4;
		// The id is a long but only a 4-byte field is written for it.
		BufferUtils.longToByteArray(invokeId, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(methodId, buffer, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(numParams, buffer, offset, 2);
		offset += 2;
 	}

    /**
     * Decodes a two-value reply: a 64-bit result, then a video frame that is deserialized into the
     * caller's out object. After the 16 header bytes come the count at 16, two flag bytes, two
     * type bytes that must be INT64 and TRANSCODERNATIVEVIDEOFRAME, the result at 22, a 4-byte
     * frame size at 30, and frame bytes from 34. Each field is checked against the array length
     * before it is read. Only the final deserialize call touches out.
     */
    private long parseResponse(TranscoderSessionNativeRemoteResponse ret, TranscoderNativeVideoFrame out)
    {
    	long handle = -1;
    	try
    	{
    		byte[] val = ret.toArray();
    		// Fewer than 18 bytes cannot hold the header and the count; a null array is logged as
    		// length -1.
    		if (val == null || val.length < SIZE_ATOM_HEADER + SIZE_RPC_HEADER + SIZE_PARAM_COUNT)
    		{
    			int valcount = (val==null? -1 : val.length );
    			WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + ": "+"Response is empty: "+valcount);
                return handle;
    		}

			int offset = 0;
			// The 16 reply header bytes are skipped unread, so nothing here compares the reply's
			// id or method with the request.
			offset += SIZE_ATOM_HEADER;
			
			// RPC header
			offset += SIZE_RPC_HEADER;
    		
			int numParams = BufferUtils.byteArrayToInt(val, offset, SIZE_PARAM_COUNT);
    		offset += SIZE_PARAM_COUNT;
    		// This reply shape must carry exactly two values; any other count is logged and -1 is
    		// returned.
    		if (numParams != 2)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + ": Wrong number of params [1]: "+numParams);
                return handle;
    		}
        	// Guards the flag and type block. With two parameters that is 4 bytes, so the reply
        	// must reach offset 22 before the type bytes are read.
        	if (offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE) > val.length)
        	{
    			WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + ": Insufficient buffer size ["+(offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE))+"]: "+val.length);
                return handle;
        	}
        	// Flags are skipped; only the type bytes are checked.
        	offset += numParams*SIZE_PARAM_FLAGS;
        	if (val[offset+0*SIZE_PARAM_TYPE] != TYPE_INT64)
        	{
    			WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + ": Wrong param type [0]"+"["+TYPE_INT64+"]: "+val[offset+0]);
                return handle;
        	}
        	if (val[offset+1*SIZE_PARAM_TYPE] != TYPE_TRANSCODERNATIVEVIDEOFRAME)
        	{
    			WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + ": Wrong param type [1]"+"["+TYPE_TRANSCODERNATIVEVIDEOFRAME+"]: "+val[offset+1]);
                return handle;
        	}
        	offset += numParams*SIZE_PARAM_TYPE;
        	
        	// The result occupies bytes 22 to 29. Once it is read, every later failure returns it
        	// instead of -1.
        	if (offset+SIZE_INT64 > val.length)
        	{
    			WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + ": Insufficient buffer size ["+(offset+SIZE_INT64)+"]: "+val.length);
                return handle;
        	}
			handle = BufferUtils.byteArrayToLong(val, offset, SIZE_INT64);
			offset += SIZE_INT64;
			
			int bufferSize = 0;
        	if (offset+SIZE_SIZE > val.length)
        	{
    			WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + ": Insufficient buffer size ["+(offset+SIZE_SIZE)+"]: "+val.length);
                return handle;
        	}
			// bufferSize serves only this bounds check. deserialize gets the start offset and the
			// true flag, the same flag the request side passes to getSerializationSize and
			// serialize.
			bufferSize = BufferUtils.byteArrayToInt(val, offset, SIZE_SIZE);
			offset += SIZE_SIZE;

        	if (offset+bufferSize > val.length)
        	{
    			WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + ": Insufficient buffer size [data]["+(offset+bufferSize)+"]: "+val.length);
                return handle;
        	}

        	TranscoderNativeVideoFrame.deserialize(out, val, offset, true);

    	}
    	catch (Exception e)
    	{
			// Any exception, including one thrown by deserialize, is logged, and the method
			// returns whatever handle holds at that point.
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeVideoFrame]" + " ", e);
    	}        	
    	return handle;
    }
    
    /**
     * Decodes a reply holding a 64-bit result plus an array of log statements, and appends each
     * decoded statement to out. After the result at 22 come an element type byte at 30 that must
     * be TRANSCODERLOGSTATEMENT, a 4-byte element count at 31, and from 35 each element as a
     * 4-byte size followed by its bytes. out is appended to, not cleared, and on an early return
     * it keeps what was decoded so far.
     */
    private long parseResponseLogs(TranscoderSessionNativeRemoteResponse ret, List<TranscoderLogStatement> out)
    {
	    long handle = -1;
		try
		{
			byte[] val = ret.toArray();
			if (val == null || val.length < SIZE_ATOM_HEADER + SIZE_RPC_HEADER + SIZE_PARAM_COUNT)
			{
				int valcount = (val==null? -1 : val.length );
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": "+"Response is empty: "+valcount);
				return handle;
			}
				
			int offset = 0;
			offset += SIZE_ATOM_HEADER;
			
			// RPC header
			offset += SIZE_RPC_HEADER;
			
			int numParams = BufferUtils.byteArrayToInt(val, offset, SIZE_PARAM_COUNT);
			offset += SIZE_PARAM_COUNT;
			// Log replies carry exactly two values, the result and the array.
			if (numParams != 2)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Wrong number of params [1]: "+numParams);
				return handle;
			}
			if (offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE) > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Insufficient buffer size ["+(offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE))+"]: "+val.length);
				return handle;
			}
			offset += numParams*SIZE_PARAM_FLAGS;
			// Parameter 1 must be a container; its element kind is checked separately once the
			// result has been read.
			if (val[offset+0*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Wrong param type [0]"+"["+TYPE_INT64+"]: "+val[offset+0]);
				return handle;
			}
			if (val[offset+1*SIZE_PARAM_TYPE] != TYPE_ARRAY)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Wrong param type [1]"+"["+TYPE_ARRAY+"]: "+val[offset+1]);
				return handle;
			}
			offset += numParams*SIZE_PARAM_TYPE;
			
			if (offset+SIZE_INT64 > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Insufficient buffer size ["+(offset+SIZE_INT64)+"]: "+val.length);
				return handle;
			}
			// From here handle holds the result, so later failures return it rather than -1.
			handle = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			
			// An element type byte and a 4-byte count must follow the result, so the reply must be
			// at least 35 bytes long.
			if (offset+SIZE_PARAM_TYPE+SIZE_SIZE > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Insufficient buffer size ["+(offset+SIZE_PARAM_TYPE+SIZE_SIZE)+"]: "+val.length);
				return handle;
			}
			if (val[offset] != TYPE_TRANSCODERLOGSTATEMENT)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Wrong param type [1]"+"["+TYPE_TRANSCODERLOGSTATEMENT+"]: "+val[offset]);
				return handle;
			}
			offset += SIZE_PARAM_TYPE;
			
			// The count comes straight from the reply. A count of 0 returns the result with out
			// unchanged, and each element is bounds-checked inside the loop before it is read.
			int parameters = BufferUtils.byteArrayToInt(val, offset, SIZE_SIZE);
			offset += SIZE_SIZE;
			
			for (int p=0; p<parameters; p++)
			{
				if (offset+SIZE_SIZE > val.length)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Insufficient buffer size [size]["+p+"]["+(offset+SIZE_SIZE)+"]: "+val.length);
					return handle;
				}
				// tmpLen only confirms the element fits. The next offset comes from what
				// deserialize reports it consumed, so a statement that reads a different number of
				// bytes shifts where the next size is read.
				int tmpLen = BufferUtils.byteArrayToInt(val, offset, SIZE_SIZE);
				offset += SIZE_SIZE;

				if (offset+tmpLen > val.length)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderLogStatement]" + ": Insufficient buffer size [data]["+p+"]["+(offset+tmpLen)+"]: "+val.length);
					return handle;
				}
				
				// A new statement per element. It is added only after deserialize returns, so an
				// exception partway through one element leaves that element out of the list.
				TranscoderLogStatement tmp = new TranscoderLogStatement();
				offset = TranscoderLogStatement.deserialize(tmp, val, offset);

				out.add(tmp);    			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + " ", e);
		}        	
		return handle;
    }

    /**
     * Decodes the same layout as the log reply but with TRANSCODERPACKET elements: the result at
     * 22, the element type byte at 30, the count at 31, and elements from 35, each a 4-byte size
     * followed by the packet bytes. Decoded packets are appended to out, which keeps anything it
     * held before the call. -1 comes back only for failures before the result is read.
     */
    private long parseResponse(TranscoderSessionNativeRemoteResponse ret, List<TranscoderPacket> out)
    {
	    long handle = -1;
		try
		{
			byte[] val = ret.toArray();
			if (val == null || val.length < SIZE_ATOM_HEADER + SIZE_RPC_HEADER + SIZE_PARAM_COUNT)
			{
				int valcount = (val==null? -1 : val.length );
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": "+"Response is empty: "+valcount);
				return handle;
			}
				
			int offset = 0;
			offset += SIZE_ATOM_HEADER;
			
			// RPC header
			offset += SIZE_RPC_HEADER;
			
			int numParams = BufferUtils.byteArrayToInt(val, offset, SIZE_PARAM_COUNT);
			offset += SIZE_PARAM_COUNT;
			if (numParams != 2)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Wrong number of params [1]: "+numParams);
				return handle;
			}
			if (offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE) > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Insufficient buffer size ["+(offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE))+"]: "+val.length);
				return handle;
			}
			offset += numParams*SIZE_PARAM_FLAGS;
			if (val[offset+0*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Wrong param type [0]"+"["+TYPE_INT64+"]: "+val[offset+0]);
				return handle;
			}
			if (val[offset+1*SIZE_PARAM_TYPE] != TYPE_ARRAY)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Wrong param type [1]"+"["+TYPE_ARRAY+"]: "+val[offset+1]);
				return handle;
			}
			offset += numParams*SIZE_PARAM_TYPE;
			
			if (offset+SIZE_INT64 > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Insufficient buffer size ["+(offset+SIZE_INT64)+"]: "+val.length);
				return handle;
			}
			handle = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			
			if (offset+SIZE_PARAM_TYPE+SIZE_SIZE > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Insufficient buffer size ["+(offset+SIZE_PARAM_TYPE+SIZE_SIZE)+"]: "+val.length);
				return handle;
			}
			// The element kind is checked before the count; a mismatch returns the result already
			// read and leaves out untouched.
			if (val[offset] != TYPE_TRANSCODERPACKET)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Wrong param type [1]"+"["+TYPE_TRANSCODERPACKET+"]: "+val[offset]);
				return handle;
			}
			offset += SIZE_PARAM_TYPE;
			
			// Example: count 2 with packets that consume 10 and 12 bytes. Reading goes size at 35,
			// packet at 39 to 48, size at 49, packet at 53 to 64, and ends at offset 65.
			int parameters = BufferUtils.byteArrayToInt(val, offset, SIZE_SIZE);
			offset += SIZE_SIZE;
			
			for (int p=0; p<parameters; p++)
			{
				if (offset+SIZE_SIZE > val.length)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Insufficient buffer size [size]["+p+"]["+(offset+SIZE_SIZE)+"]: "+val.length);
					return handle;
				}
				int tmpLen = BufferUtils.byteArrayToInt(val, offset, SIZE_SIZE);
				offset += SIZE_SIZE;

				if (offset+tmpLen > val.length)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + ": Insufficient buffer size [data]["+p+"]["+(offset+tmpLen)+"]: "+val.length);
					return handle;
				}
				
				TranscoderPacket tmp = new TranscoderPacket();
				// deserialize is called with the true flag and returns the offset after the
				// packet. That return value, not tmpLen, moves the cursor.
				offset = TranscoderPacket.deserialize(tmp, val, offset, true);

				out.add(tmp);    			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderPacket]" + " ", e);
		}        	
		return handle;
    }

    
    /**
     * Decodes a reply holding a result plus an array of parameter values, writing them into the
     * caller's tnpv elements in place rather than creating new objects. The element type must be
     * TRANSCODERNATIVEPARAMETERVALUE, and the element count must equal tnpv.length. A null tnpv
     * makes the count comparison throw; the catch logs it, and the result already read is
     * returned.
     */
    private long parseResponse(TranscoderSessionNativeRemoteResponse ret, TranscoderNativeParameterValue[] tnpv)
    {
	    long handle = -1;
		try
		{
			byte[] val = ret.toArray();
			if (val == null || val.length < SIZE_ATOM_HEADER + SIZE_RPC_HEADER + SIZE_PARAM_COUNT)
			{
				int valcount = (val==null? -1 : val.length );
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": "+"Response is empty: "+valcount);
				return handle;
			}
				
			int offset = 0;
			offset += SIZE_ATOM_HEADER;
			
			// RPC header
			offset += SIZE_RPC_HEADER;
			
			int numParams = BufferUtils.byteArrayToInt(val, offset, SIZE_PARAM_COUNT);
			offset += SIZE_PARAM_COUNT;
			if (numParams != 2)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Wrong number of params [1]: "+numParams);
				return handle;
			}
			if (offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE) > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Insufficient buffer size ["+(offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE))+"]: "+val.length);
				return handle;
			}
			offset += numParams*SIZE_PARAM_FLAGS;
			if (val[offset+0*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Wrong param type [0]"+"["+TYPE_INT64+"]: "+val[offset+0]);
				return handle;
			}
			if (val[offset+1*SIZE_PARAM_TYPE] != TYPE_ARRAY)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Wrong param type [1]"+"["+TYPE_ARRAY+"]: "+val[offset+1]);
				return handle;
			}
			offset += numParams*SIZE_PARAM_TYPE;
			
			if (offset+SIZE_INT64 > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Insufficient buffer size ["+(offset+SIZE_INT64)+"]: "+val.length);
				return handle;
			}
			handle = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			
			if (offset+SIZE_PARAM_TYPE+SIZE_SIZE > val.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Insufficient buffer size ["+(offset+SIZE_PARAM_TYPE+SIZE_SIZE)+"]: "+val.length);
				return handle;
			}
			if (val[offset] != TYPE_TRANSCODERNATIVEPARAMETERVALUE)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Wrong param type [1]"+"["+TYPE_TRANSCODERNATIVEPARAMETERVALUE+"]: "+val[offset]);
				return handle;
			}
			offset += SIZE_PARAM_TYPE;
			
			int parameters = BufferUtils.byteArrayToInt(val, offset, SIZE_SIZE);
			offset += SIZE_SIZE;
			
			// Element p of the reply is decoded into tnpv[p], so the caller's array must be sized
			// to match what it sent. On a mismatch no element is touched.
			if (parameters != tnpv.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Wrong array count ["+tnpv.length+"]: "+parameters);
				return handle;
			}
			
			for (int p=0; p<parameters; p++)
			{
				if (offset+SIZE_SIZE > val.length)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Insufficient buffer size [size]["+p+"]["+(offset+SIZE_SIZE)+"]: "+val.length);
					return handle;
				}
				int tmpLen = BufferUtils.byteArrayToInt(val, offset, SIZE_SIZE);
				offset += SIZE_SIZE;

				if (offset+tmpLen > val.length)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + ": Insufficient buffer size [data]["+p+"]["+(offset+tmpLen)+"]: "+val.length);
					return handle;
				}
				
				// Decoding overwrites tnpv[p] in place. If a later element fails its bounds check,
				// elements before it are already updated and the rest keep the values that were
				// sent.
				offset = TranscoderNativeParameterValue.deserialize(tnpv[p], val, offset);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderSessionNativeRemoteBase.parseResponse" + "[TranscoderNativeParameterValue]" + " ", e);
		}        	
		return handle;
    }

    /**
     * Decodes a three-value reply of 64-bit integers: the result, then out1, then out2. The count
     * must be 3 and all three type bytes INT64. The values start at offset 24 (18 + 3 flags + 3
     * types), so the reply must be at least 48 bytes. out1 and out2 are written only after every
     * check passes, so on failure they keep the values the caller sent.
     */
    private long parseResponse(TranscoderSessionNativeRemoteResponse ret, TranscoderLongByReference out1, TranscoderLongByReference out2)
    {
	    long handle = -1;
		try
		{
			byte[] val = ret.toArray();
			if (val == null || val.length < SIZE_ATOM_HEADER + SIZE_RPC_HEADER + SIZE_PARAM_COUNT)
			{
				int valcount = (val==null? -1 : val.length );
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference2]: Response is empty: "+valcount);
				return handle;
			}
				
			int offset = 0;
			offset += SIZE_ATOM_HEADER;
			
			// RPC header
			offset += SIZE_RPC_HEADER;
			
			int numParams = BufferUtils.byteArrayToInt(val, offset, SIZE_PARAM_COUNT);
			offset += SIZE_PARAM_COUNT;
			if (numParams != 3)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference2]: Wrong number of params [1]: "+numParams);
				return handle;
			}
			if (offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE) > val.length)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference2]: Insufficient buffer size ["+(offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE))+"]: "+val.length);
				return handle;
			}
			offset += numParams*SIZE_PARAM_FLAGS;
			if (val[offset+0*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference2]: Wrong param type [0][3]: "+val[offset+0]);
				return handle;
			}
			if (val[offset+1*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference2]: Wrong param type [1][3]: "+val[offset+1]);
				return handle;
			}
			if (val[offset+2*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference2]: Wrong param type [2][3]: "+val[offset+2]);
				return handle;
			}
			offset += numParams*SIZE_PARAM_TYPE;
			
			// One check covers all three values, so the result and both outputs are either all
			// read or not read at all.
			if (offset+SIZE_INT64+SIZE_INT64+SIZE_INT64 > val.length)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference2]: Insufficient buffer size ["+(offset+SIZE_INT64+SIZE_INT64+SIZE_INT64)+"]: "+val.length);
				return handle;
			}
			handle = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			out1.value = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			out2.value = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference2] ", e);
		}        	
		return handle;
    }

    /**
     * Decodes a two-value reply, the result and one output, both INT64, starting at offset 22; the
     * reply must be at least 38 bytes. param1.value is set only when both values are present, so
     * on failure it keeps the value that was sent.
     */
    private long parseResponse(TranscoderSessionNativeRemoteResponse ret, TranscoderLongByReference param1)
    {
	    long handle = -1;
		try
		{
			byte[] val = ret.toArray();
			if (val == null || val.length < SIZE_ATOM_HEADER + SIZE_RPC_HEADER + SIZE_PARAM_COUNT)
			{
				int valcount = (val==null? -1 : val.length );
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference]: Response is empty: "+valcount);
				return handle;
			}
				
			int offset = 0;
			offset += SIZE_ATOM_HEADER;
			
			// RPC header
			offset += SIZE_RPC_HEADER;
			
			int numParams = BufferUtils.byteArrayToInt(val, offset, SIZE_PARAM_COUNT);
			offset += SIZE_PARAM_COUNT;
			if (numParams != 2)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference]: Wrong number of params [1]: "+numParams);
				return handle;
			}
			if (offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE) > val.length)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference]: Insufficient buffer size ["+(offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE))+"]: "+val.length);
				return handle;
			}
			offset += numParams*SIZE_PARAM_FLAGS;
			if (val[offset+0*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference]: Wrong param type [0][3]: "+val[offset+0]);
				return handle;
			}
			if (val[offset+1*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference]: Wrong param type [1][3]: "+val[offset+1]);
				return handle;
			}
			offset += numParams*SIZE_PARAM_TYPE;
			
			if (offset+SIZE_INT64+SIZE_INT64 > val.length)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference]: Insufficient buffer size ["+(offset+SIZE_INT64+SIZE_INT64)+"]: "+val.length);
				return handle;
			}
			handle = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			param1.value = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderSessionNativeRemoteBase.parseResponse[TranscoderLongByReference] ", e);
		}        	
		return handle;
    }

    /**
     * Decodes the single-result reply used by the overloads that expect nothing else back. It
     * needs exactly one parameter of type INT64: count at 16, flag at 18, type at 19, and the
     * result in bytes 20 to 27. A 28-byte reply is the exact size. Shorter replies, another count
     * or another type return -1.
     */
    private long parseResponse(TranscoderSessionNativeRemoteResponse ret)
    {
	    long handle = -1;
		try
		{
			byte[] val = ret.toArray();
			if (val == null || val.length < SIZE_ATOM_HEADER + SIZE_RPC_HEADER + SIZE_PARAM_COUNT)
			{
				int valcount = (val==null? -1 : val.length );
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse: Response is empty: "+valcount);
				return handle;
			}
				
			int offset = 0;
			offset += SIZE_ATOM_HEADER;
			
			// RPC header
			offset += SIZE_RPC_HEADER;
			
			int numParams = BufferUtils.byteArrayToInt(val, offset, SIZE_PARAM_COUNT);
			offset += SIZE_PARAM_COUNT;
			if (numParams != 1)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse: Wrong number of params [1]: "+numParams);
				return handle;
			}
			if (offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE) > val.length)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse: Insufficient buffer size ["+(offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE))+"]: "+val.length);
				return handle;
			}
			offset += numParams*SIZE_PARAM_FLAGS;
			if (val[offset+0*SIZE_PARAM_TYPE] != TYPE_INT64)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse: Wrong param type [0][3]: "+val[offset+0]);
				return handle;
			}
			offset += numParams*SIZE_PARAM_TYPE;
			
			// The result is the only value and sits at offset 20, right after one flag byte and
			// one type byte.
			if (offset+SIZE_INT64 > val.length)
			{
	    		WMSLoggerFactory.getLogger(CLASS).warn("TranscoderSessionNativeRemoteBase.parseResponse: Insufficient buffer size ["+(offset+numParams*(SIZE_PARAM_FLAGS+SIZE_PARAM_TYPE))+"]: "+val.length);
				return handle;
			}
			handle = BufferUtils.byteArrayToLong(val, offset, 8);
			offset += SIZE_INT64;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("TranscoderSessionNativeRemoteBase.parseResponse ", e);
		}        	
		return handle;
    }

    /**
     * Sends a call with no parameters and returns the result of the single-value reply. The
     * message is just the 18 bytes of header and count, so its length field holds 10. Returns -1
     * when the reply does not parse, and SUCCESS_OK if an exception is thrown before parsing.
     */
    protected long invoke(int methodId)
    {
    	long handle = SUCCESS_OK;
		int signature = SIGNATURE_1;
    	try
    	{
    		// Taken before anything else, so every attempt uses up an id, even one that later
    		// throws while the message is being built.
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 0;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			len += dataLen;

    		// The whole message lives in one array of exactly len bytes. Every later write, the
    		// header included, goes into this array after it has been passed to setHeader.
    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	// Skips the 16 header bytes, which fillMessageHeader writes once the body is complete.
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	// The offset must land exactly on the end of the array; a mismatch means the size sums
        	// and the writes disagree. A mismatch is only logged, and the message is still sent.
        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		// The length passed is the whole message minus the 8-byte atom header: 18 + 0 - 8 = 10
    		// here.
    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// The parse overload must match this call's reply shape: here a single INT64 result.
    		handle = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		// Only the log records a failure; the caller still receives SUCCESS_OK unless parsing
    		// had already replaced it.
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handle;    	
    }

    /**
     * Sends one 64-bit input and returns the single result. One parameter makes the header 20
     * bytes and the value takes 8, so the message is 28 bytes: count at 16, flag at 18, type at
     * 19, value at 20 to 27. The length field is 20.
     */
    protected long invoke(int methodId, long in1)
    {
    	long handle = SUCCESS_OK;
		int signature = SIGNATURE_2;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 1;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	// With one parameter the flag block and the type block are one byte each.
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
			offset += SIZE_INT64;

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		// Length field here is 20 + 8 - 8 = 20.
    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handle = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handle;    	
    }

    /**
     * Sends a handle and one by-reference long flagged INOUT, and reads the reply back into
     * inOut1. The 38-byte message holds flags at 18 and 19, types at 20 and 21, the handle at 22
     * and inOut1.value at 30. inOut1 must be non-null because its value is read while the message
     * is built. On any parse failure it keeps the value that was sent.
     */
    protected long invoke(int methodId, long handle, TranscoderLongByReference inOut1)
    {
		long handled = SUCCESS_OK;
    	int signature = SIGNATURE_3;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 2;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	// All flag bytes come first, then all type bytes. The parsers find the types by
        	// skipping numParams flag bytes, so the two blocks must stay in this order.
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		// The current value of the reference is sent as the INOUT input.
    		BufferUtils.longToByteArray(inOut1.value, val, offset, SIZE_INT64);
			offset += SIZE_INT64;

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// The two-value parser returns the first reply value and writes the second into
    		// inOut1.
    		handled = parseResponse(invokeResponse, inOut1);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends two input longs and reads back one result. The layout matches the
     * handle-plus-reference call: 38 bytes with a length field of 30, but both flags are IN and
     * only the result is parsed.
     */
    protected long invoke(int methodId, long in1, long in2)
    {
    	long handle = SUCCESS_OK;
		int signature = SIGNATURE_4;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 2;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
			offset += SIZE_INT64;

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		// Length field: 22 + 16 - 8 = 30.
    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handle = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handle;    	
    }

    /**
     * Sends a long and a string. The string is sized with stringToSize before allocation and
     * written with stringToByteArray, and the two must agree; a null string goes as a zero count.
     * Example: "abc" gives data 8 + 7 = 15, a 37-byte message and a length field of 29, with the
     * count at 30 and the bytes at 34 to 36.
     */
    protected long invoke(int methodId, long in1, String in2)
    {
    	long handle = SUCCESS_OK;
		int signature = SIGNATURE_5;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 2;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			// Adds the 4-byte prefix plus the encoded byte length, not the character count.
			dataLen += stringToSize(in2);

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_STRING;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		// stringToByteArray returns the next offset; since the string is the last value, that
    		// offset should equal the array length.
    		offset = stringToByteArray(in2, val, offset);

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handle = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handle;    	
    }

    /**
     * Only advances the shared id counter and returns SUCCESS_OK; no request is built, sent or
     * parsed.
     */
    protected long invoke(int methodId, long handle, TranscoderNativeVODTranscoderSettings in, TranscoderPacket in1[] , List<TranscoderPacket> out1)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_6;
    	try
    	{
    		nextInvokeId.incrementAndGet();
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }
	
    /**
     * Like the overload above, only advances the id counter and returns SUCCESS_OK without
     * building or sending a request.
     */
    protected long invoke(int methodId, long handle, TranscoderNativeVODTranscoderSettings in, TranscoderPacket in1)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_7;
    	try
    	{
    		nextInvokeId.incrementAndGet();
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle and an array of parameter values flagged INOUT, then decodes the reply back
     * into the same elements. The array goes as an element type byte, a 4-byte count, and for each
     * element a 4-byte size followed by its serialized bytes; a null array goes as count 0.
     * Example: two values of 10 and 12 bytes give data 8 + 5 + 14 + 16 = 43, a 65-byte message and
     * a length field of 57.
     */
    protected long invoke(int methodId, long handle, TranscoderNativeParameterValue[] inOut1)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_8;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 2;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			// The element type byte and the 4-byte count are always present, even for a null or
			// empty array.
			dataLen += SIZE_PARAM_TYPE+SIZE_SIZE;
			
			int inOut1Size = 0;
			if(inOut1 != null)
			{
				for(int i=0; i<inOut1.length; i++)
				{
					// Each element costs its size prefix plus getSerializationSize(). serialize
					// must write exactly that many bytes, or the offset check below reports a
					// mismatch.
					dataLen += TranscoderSessionNativeRemoteBase.SIZE_SIZE+inOut1[i].getSerializationSize();
				}
				inOut1Size = inOut1.length;
			}
			
			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_ARRAY;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

        	val[offset] = TYPE_TRANSCODERNATIVEPARAMETERVALUE;
        	offset += SIZE_PARAM_TYPE;

        	// The count is the number of elements, not a byte size; byte sizes are given per
        	// element.
        	BufferUtils.intToByteArray(inOut1Size, val, offset, SIZE_SIZE);
    		offset += SIZE_SIZE;

			if(inOut1 != null)
			{
				for(int i=0; i<inOut1.length; i++)
				{
		        	// The size written here comes from a second getSerializationSize() call, so
		        	// that call must return the same value it gave during sizing.
		        	BufferUtils.intToByteArray(inOut1[i].getSerializationSize(), val, offset, SIZE_SIZE);
		    		offset += SIZE_SIZE;
		    		
		    		offset = inOut1[i].serialize(val, offset);
				}
			}

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// The reply parser requires the returned count to equal inOut1.length and decodes
    		// element p into inOut1[p]. A null inOut1 makes that parser log an exception after it
    		// has read the result.
    		handled = parseResponse(invokeResponse, inOut1);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle plus four inputs, five INT64 values in all, and reads back one result. Header
     * 28 bytes plus data 40 make a 68-byte message with length field 60; the handle starts at 28
     * and each input follows 8 bytes after the previous one.
     */
    protected long invoke(int methodId, long handle, long in1, long in2, long in3, long in4)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_9;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 5;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in3, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in4, val, offset, SIZE_INT64);
			offset += SIZE_INT64;

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handled = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Handle plus five 64-bit inputs, six parameters. This overload logs as signature 27.
     */
    protected long invoke(int methodId, long handle, long in1, long in2, long in3, long in4, long in5)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_27;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			// Six parameters make the header 30 bytes. With 48 data bytes the message is 78 bytes
			// and the length field 70, and the handle starts at offset 30.
			int numParams = 6;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in3, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in4, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in5, val, offset, SIZE_INT64);
			offset += SIZE_INT64;

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// Only the single result comes back; none of the inputs is returned.
    		handled = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, one input and a video frame flagged INOUT, then decodes the reply's frame
     * into the same object. The frame goes as a 4-byte size followed by what serialize writes with
     * the true flag; a null frame sends size 0 and no bytes. Example: a null frame gives data 8 +
     * 8 + 4 = 20, a 44-byte message and a length field of 36.
     */
    protected long invoke(int methodId, long handle, long in1, TranscoderNativeVideoFrame in2)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_10;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 3;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			
			int inOut2Size = 0;
			if(in2 != null)
				inOut2Size = in2.getSerializationSize(true);
			dataLen += SIZE_SIZE+inOut2Size; 
			

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_TRANSCODERNATIVEVIDEOFRAME;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

        	BufferUtils.intToByteArray(inOut2Size, val, offset, SIZE_SIZE);
    		offset += SIZE_SIZE;
			
			// Nothing follows the size prefix when in2 is null.
			if(in2 != null)
	    		offset = in2.serialize(val, offset, true);
			
        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// The frame parser deserializes the reply's frame into in2 with the true flag and
    		// returns the reply's first value.
    		handled = parseResponse(invokeResponse, in2);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, a slice of a byte array, then two longs. Only bufferLen bytes starting at
     * bufferOffset are copied, behind a 4-byte length. The first long is always 0, not
     * bufferOffset, and the second is bufferLen. Both offset and length are cast to int and must
     * lie within buffer. Example: bufferLen 100 gives data 8 + 104 + 16 = 128, a 154-byte message
     * and a length field of 146.
     */
    protected long invoke(int methodId, long handle, byte[] buffer, long bufferOffset, long bufferLen)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_11;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 4;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			// The byte parameter costs its 4-byte length prefix plus bufferLen bytes.
			dataLen += SIZE_SIZE+(int)bufferLen;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_BYTES;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		// Copies the slice. If the range runs past the end of buffer, System.arraycopy throws,
    		// and the catch below logs it and returns SUCCESS_OK.
    		offset = byteArrayToByteArray(buffer, (int)bufferOffset, (int)bufferLen, val, offset);
    		
    		// First long after the slice: a constant 0.
    		BufferUtils.longToByteArray(0, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(bufferLen, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;
    		
    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handled = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Uses the same byte-slice encoding as the four-parameter byte call, with two more longs after
     * the slice's 0 and length, six parameters in all. Example: bufferLen 100 gives header 30,
     * data 8 + 104 + 32 = 144, a 174-byte message and a length field of 166. Only the single
     * result is parsed back.
     */
    protected long invoke(int methodId, long handle, byte[] buffer, long bufferOffset, long bufferLen, long in2, long in3)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_12;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 6;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_SIZE+(int)bufferLen;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			
			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_BYTES;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		// The slice comes right after the handle, so the four longs that follow start at
    		// offset 30 + 8 + 4 + bufferLen.
    		offset = byteArrayToByteArray(buffer, (int)bufferOffset, (int)bufferLen, val, offset);
    		
    		BufferUtils.longToByteArray(0, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(bufferLen, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in3, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handled = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, one input and two by-reference longs, both INOUT, and reads both back. The
     * request has four parameters but the reply is parsed as three: the result, then the new
     * values for in2 and in3. Header 26 plus data 32 make a 58-byte message with length field 50.
     * in2 and in3 must be non-null, and they keep their sent values if the reply does not parse.
     */
    protected long invoke(int methodId, long handle, long in1, TranscoderLongByReference in2, TranscoderLongByReference in3)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_13;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 4;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		// The current values of both references are sent as the INOUT inputs, in2 before in3.
    		BufferUtils.longToByteArray(in2.value, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in3.value, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// The three-value parser fills in2 then in3, in the order they were sent.
    		handled = parseResponse(invokeResponse, in2, in3);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, one input and one by-reference long flagged INOUT, and the reply's second
     * value replaces in2.value. Three parameters give header 24 plus data 24, a 48-byte message
     * with length field 40. The reply carries two values: the result and the output.
     */
    protected long invoke(int methodId, long handle, long in1, TranscoderLongByReference in2)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_14;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 3;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2.value, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// The two-value parser leaves in2 unchanged unless the reply is long enough for both
    		// values.
    		handled = parseResponse(invokeResponse, in2);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle and two inputs, three INT64 parameters. The message is 48 bytes with length
     * field 40, and only the result is read back.
     */
    protected long invoke(int methodId, long handle, long in1, long in2)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_15;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 3;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handled = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle and three inputs, four INT64 parameters: header 26 plus data 32 make a
     * 58-byte message with length field 50, and a single result comes back.
     */
    protected long invoke(int methodId, long handle, long in1, long in2, long in3)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_16;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 4;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in3, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handled = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, five inputs and one by-reference long, seven INT64 parameters, with only the
     * last flagged INOUT. Header 32 plus data 56 make an 88-byte message with length field 80. The
     * reply must hold two values, and its second value replaces in6.value.
     */
    protected long invoke(int methodId, long handle, long in1, long in2, long in3, long in4, long in5, TranscoderLongByReference in6)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_17;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 7;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	// The INOUT flag sits seventh because the by-reference value is the last parameter,
        	// after the handle and five inputs.
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in3, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in4, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in5, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in6.value, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;


    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// Only in6 is updated from the reply; the returned value is the reply's first value.
    		handled = parseResponse(invokeResponse, in6);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, two inputs and a video frame flagged INOUT, and decodes the reply's frame
     * back into in3. The frame goes as a 4-byte size and its serialize(..., true) bytes, or as
     * size 0 alone when in3 is null. Example: a null in3 gives header 26, data 24 + 4 = 28, a
     * 54-byte message and length field 46.
     */
    protected long invoke(int methodId, long handle, long in1, long in2, TranscoderNativeVideoFrame in3)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_18;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			int numParams = 4;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			
			int data3size = 0;
			// The true flag here must match the one passed to serialize below and to deserialize
			// in the frame parser.
			if(in3 != null)
				data3size = in3.getSerializationSize(true); 
			dataLen += SIZE_SIZE+data3size;
			
			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_TRANSCODERNATIVEVIDEOFRAME;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

        	BufferUtils.intToByteArray(data3size, val, offset, SIZE_SIZE);
    		offset += SIZE_SIZE;
			
			if(in3 != null)
				offset = in3.serialize(val, offset, true);

			if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// The frame parser expects a two-value reply, the result and the frame, even though
    		// four values were sent.
    		handled = parseResponse(invokeResponse, in3);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, one input and an array of longs flagged INOUT. The array is typed ARRAY in
     * the type block; in the data it carries an INT64 element type byte, a 4-byte count and 8
     * bytes per element, and null sends count 0. Example: three elements give data 16 + 1 + 4 + 24
     * = 45, a 69-byte message and length field 61. The reply goes through the single-value parser,
     * so only the result comes back and in2 is not rewritten.
     */
    protected long invoke(int methodId, long handle, long in1, long[] in2)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_19;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 3;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			
			int in2Count = 0;
			if(in2 != null)
				in2Count = in2.length;
			
			// Array cost: the element type byte, the count, and 8 bytes per element.
			dataLen += SIZE_PARAM_TYPE+SIZE_SIZE+in2Count*SIZE_INT64;
			
			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_ARRAY;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

        	// Element-type byte for a long array: each element is a 64-bit integer.
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

        	BufferUtils.intToByteArray(in2Count, val, offset, SIZE_SIZE);
    		offset += SIZE_SIZE;
			
			if(in2 != null)
			{
				for(int p=0; p<in2.length; p++)
				{
					BufferUtils.longToByteArray(in2[p], val, offset, SIZE_INT64);
					offset += SIZE_INT64;
				}
			}
			
    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// Single-value parse: the reply must carry exactly one INT64.
    		handled = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, three inputs and a by-reference long as the fifth INT64 parameter, flagged
     * INOUT. Header 28 plus data 40 make a 68-byte message with length field 60. The reply must
     * hold exactly two values, and its second replaces in4.value.
     */
    protected long invoke(int methodId, long handle, long in1, long in2, long in3, TranscoderLongByReference in4)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_20;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 5;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in3, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in4.value, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

			if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// in4 keeps its sent value if the reply fails before both values are read.
    		handled = parseResponse(invokeResponse, in4);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, one input and a double. The double travels as its IEEE 754 bit pattern from
     * Double.doubleToLongBits in an 8-byte field typed DOUBLE, so 1.5 is sent as its raw bits, not
     * as the integer 1. Header 24 plus data 24 make a 48-byte message with length field 40.
     */
    protected long invoke(int methodId, long handle, long in1, double in2)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_21;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 3;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_DOUBLE;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_DOUBLE;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		// SIZE_DOUBLE and SIZE_INT64 are both 8, so the bit pattern fills the field exactly.
    		BufferUtils.longToByteArray(Double.doubleToLongBits(in2), val, offset, SIZE_DOUBLE);
    		offset += SIZE_DOUBLE;

    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		handled = parseResponse(invokeResponse);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, one input and an array of parameter values flagged INOUT, and decodes the
     * reply back into the same elements. The array encoding is the same as in the handle-only
     * variant: element type byte, count, then size and serialized bytes per element. Example: an
     * empty array gives header 24, data 16 + 5 = 21, a 45-byte message and length field 37, and
     * the reply must then carry count 0 as well.
     */
    protected long invoke(int methodId, long handle, long in1, TranscoderNativeParameterValue[] inOut2)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_22;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 3;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			// Element type byte and count are counted whether or not inOut2 is null.
			dataLen += SIZE_PARAM_TYPE+SIZE_SIZE;
			
			int inOut2Size = 0;
			if(inOut2 != null)
			{
				for(int i=0; i<inOut2.length; i++)
				{
					dataLen += TranscoderSessionNativeRemoteBase.SIZE_SIZE+inOut2[i].getSerializationSize();
				}
				inOut2Size = inOut2.length;
			}
			
			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_ARRAY;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

        	val[offset] = TYPE_TRANSCODERNATIVEPARAMETERVALUE;
        	offset += SIZE_PARAM_TYPE;

        	BufferUtils.intToByteArray(inOut2Size, val, offset, SIZE_SIZE);
    		offset += SIZE_SIZE;

			if(inOut2 != null)
			{
				for(int i=0; i<inOut2.length; i++)
				{
		        	BufferUtils.intToByteArray(inOut2[i].getSerializationSize(), val, offset, SIZE_SIZE);
		    		offset += SIZE_SIZE;
		    		
		    		offset = inOut2[i].serialize(val, offset);
				}
			}

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// The reply's count must equal inOut2.length, or no element is updated.
    		handled = parseResponse(invokeResponse, inOut2);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, one input and an output list of packets. The list is not sent; the third
     * parameter is always an empty ARRAY of TRANSCODERPACKET with count 0, and packets decoded
     * from the reply are appended to out2. Header 24 plus data 16 + 5 = 21 make a 45-byte message
     * with length field 37. out2 must be non-null whenever the reply contains packets.
     */
    protected long invoke(int methodId, long handle, long in1, List<TranscoderPacket> out2)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_23;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 3;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_PARAM_TYPE+SIZE_SIZE;
			
			// Always 0; the empty array carries only its element kind, TRANSCODERPACKET.
			int inOut2Size = 0;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_ARRAY;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

        	// Element kind of the empty array, matching what the packet parser requires in the
        	// reply.
        	val[offset] = TYPE_TRANSCODERPACKET;
        	offset += SIZE_PARAM_TYPE;

        	BufferUtils.intToByteArray(inOut2Size, val, offset, SIZE_SIZE);
    		offset += SIZE_SIZE;

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// Packets are appended, so any already in out2 stay ahead of the new ones.
    		handled = parseResponse(invokeResponse, out2);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, two inputs and a by-reference long flagged INOUT; its current value is sent
     * and then replaced by the reply's second value. Four parameters give header 26 plus data 32,
     * a 58-byte message with length field 50.
     */
    protected long invoke(int methodId, long handle, long in1, long in2, TranscoderLongByReference out3)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_24;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 4;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

			BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

			// The output's current value is sent as the fourth input.
			BufferUtils.longToByteArray(out3.value, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

			if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// out3 changes only if the reply holds both values.
    		handled = parseResponse(invokeResponse, out3);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends a handle, two inputs and an output list of packets. The list travels as an empty
     * TRANSCODERPACKET array with count 0 in the fourth slot, and packets decoded from the reply
     * are appended to out3. Header 26 plus data 24 + 5 = 29 make a 55-byte message with length
     * field 47.
     */
    protected long invoke(int methodId, long handle, long in1, long in2, List<TranscoderPacket> out3)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_25;
    	try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 4;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_INT64;
			dataLen += SIZE_PARAM_TYPE+SIZE_SIZE;
			
			int inOut2Size = 0;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = PARAM_FLAG_INOUT;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;
        	val[offset] = TYPE_ARRAY;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		BufferUtils.longToByteArray(in1, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

			BufferUtils.longToByteArray(in2, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

        	// The empty array carries only its element kind, which the packet parser then requires
        	// in the reply.
        	val[offset] = TYPE_TRANSCODERPACKET;
        	offset += SIZE_PARAM_TYPE;

        	BufferUtils.intToByteArray(inOut2Size, val, offset, SIZE_SIZE);
    		offset += SIZE_SIZE;

        	if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// Packets are appended to out3; if the reply fails after the result is read, out3
    		// keeps whatever was decoded up to that point.
    		handled = parseResponse(invokeResponse, out3);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }

    /**
     * Sends only the handle, one INT64 parameter, and collects log statements from the reply into
     * out1. Unlike the packet-list calls, no empty array slot is sent, but the reply is still
     * expected to hold two values: the result and a TRANSCODERLOGSTATEMENT array. Header 20 plus
     * data 8 make a 28-byte message with length field 20.
     */
    protected long invoke(int methodId, long handle, List<TranscoderLogStatement> out1)
    {
    	long handled = SUCCESS_OK;
		int signature = SIGNATURE_26;
		try
    	{
    		long invokeId = nextInvokeId.incrementAndGet();
    		TranscoderSessionNativeRemoteRequest invokeRequest = new TranscoderSessionNativeRemoteRequest();

			// build request packet
    		TranscoderSessionNativeRemoteResponse invokeResponse = new TranscoderSessionNativeRemoteResponse();
			
			int numParams = 1;
    		int msgHeaderLen = getMessageHeaderSize(numParams);
    		
			int len = msgHeaderLen;
			int dataLen = 0;
			
			// The handle is the only data value.
			dataLen += SIZE_INT64;

			len += dataLen;

    		byte[] val = new byte[len];
    		invokeRequest.setHeader(val);
        	
        	int offset = 0;

        	int offsetInvoke = offset;
        	offset += SIZE_ATOM_HEADER+SIZE_RPC_HEADER;
        	
        	BufferUtils.intToByteArray(numParams, val, offset, SIZE_PARAM_COUNT);
        	offset += SIZE_PARAM_COUNT;

        	val[offset] = PARAM_FLAG_IN;
        	offset += SIZE_PARAM_FLAGS;
        	val[offset] = TYPE_INT64;
        	offset += SIZE_PARAM_TYPE;

    		BufferUtils.longToByteArray(handle, val, offset, SIZE_INT64);
    		offset += SIZE_INT64;

    		if (offset != val.length)
        	{
        		WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".invoke[" + signature + "] " + "Buffer not filled: pos["+offset+"] = buffer.length["+val.length+"]");
        	}

    		fillMessageHeader(val, offsetInvoke, msgHeaderLen+dataLen-SIZE_ATOM_HEADER, invokeId, methodId, numParams);
    		
    		execute(invokeRequest, invokeResponse);

    		// parseResponseLogs appends to out1, so statements from earlier calls stay in the list
    		// unless the caller clears it.
    		handled = parseResponseLogs(invokeResponse, out1);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".invoke[" + signature + "] ", e);
		}
		return handled;    	
    }
}
