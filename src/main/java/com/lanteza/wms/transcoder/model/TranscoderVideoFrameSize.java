/*
 * Carries a requested output frame: target width and height, a fit mode, a pixel format code, an
 * optional crop or source rectangle, a rounding step and a scale mode, with toString for logs. The
 * sizing itself is done by TranscoderVideoFrameSizeHolder, which reads these fields directly.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize 
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * Four values that the holder subtracts from the source size: [0] and [1] from the width, [2]
	 * and [3] from the height.
	 */
	protected int crop[] = null;		// x,r,t,b
	/**
	 * The holder uses only [2] and [3], as the source size, and only when crop is null.
	 */
	protected int srcRect[] = null;	// x,y,w,h
	/**
	 * Copied into each holder when the holder is built.
	 */
	protected int round = 2;
	protected long scaleMode = 1;
	
	/**
	 * Keeps the crop and srcRect arrays by reference, so later changes to those arrays change this
	 * size.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int crop[], int srcRect[], int fourcc, long scaleMode, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.scaleMode = scaleMode;
		this.round = round;
	}
	
	/**
	 * Prints crop and srcRect only when they are set, reading four entries of each; scaleMode is
	 * not printed.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("{TranscoderVideoFrameSize: ");
		sb.append("size: "+this.width+"x"+this.height+",");
		sb.append("fitMode: \""+TranscoderStreamUtils.frameSizeFitModeToString(this.fitMode)+"\", ");
		sb.append("round: \""+this.round+"\", ");
		sb.append("fourcc: \""+TranscoderStreamUtils.fourccToString(this.fourcc)+"\"");
		
		if (this.crop != null)
			sb.append("crop="+this.crop[0]+","+this.crop[1]+","+this.crop[2]+","+this.crop[3]+"");
		
		if (this.srcRect != null)
			sb.append("srcRect="+this.srcRect[0]+","+this.srcRect[1]+","+this.srcRect[2]+","+this.srcRect[3]+"");
		
		sb.append("}");
		
		return sb.toString();
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getFitMode() {
		return fitMode;
	}
	
	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}
	
	public int getFourcc() {
		return fourcc;
	}
	
	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}
	
	public int[] getCrop() {
		return crop;
	}
	
	public void setCrop(int[] crop) {
		this.crop = crop;
	}

	public int[] getSrcRect() {
		return srcRect;
	}

	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public long getScaleMode()
	{
		return scaleMode;
	}

	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}
	
}
