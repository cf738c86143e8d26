package com.lanteza.wms.transcoder.model;

import java.nio.charset.StandardCharsets;

import com.lanteza.util.BufferUtils;

public class TranscoderLogStatement
{
	public int level = 0;			// 1 debug, 2 info, 3 warn, 4 error, 5 fatal
	public int contextType = -1;	// below 0: global
	public int contextIndex = 0;
	public String statement = null;

	/**
	 * Reads a record [4 level][4 contextType][4 contextIndex][4 n][n UTF-8 bytes] and returns the
	 * offset past it.
	 */
	public static int deserialize(TranscoderLogStatement logStatement, byte[] buf, int offset)
	{
		logStatement.level = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		logStatement.contextType = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		logStatement.contextIndex = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		int n = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		// All n bytes must lie after offset. A short buffer or a negative n makes the String
		// constructor throw IndexOutOfBoundsException.
		logStatement.statement = new String(buf, offset, n, StandardCharsets.UTF_8);
		// Example: a 5-byte statement read at offset 0 returns 21, which is the start of the next
		// record.
		return offset+n;
	}
}
