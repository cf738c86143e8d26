package com.lanteza.wms.transcoder.model;

/**
 * One decoded picture or audio frame on its way from the decoder to the encoders. The frame
 * numbers are ring positions: the slot is the number modulo the ring size.
 */
public class TranscoderDecodedFrame
{
	/**
	 * Starts at -1, before any timecode is assigned.
	 */
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = 0;
	public long encoderNextFrame = 0;
}
