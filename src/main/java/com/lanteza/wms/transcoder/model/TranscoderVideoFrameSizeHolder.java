/*
 * Works out the real output frame size from one requested TranscoderVideoFrameSize and a given
 * source size. calculateActualSize first narrows the source by the crop or source rectangle and
 * derives the missing dimension from the fit mode. It then rounds both dimensions to the round
 * step and clamps them to 4..7680 by 4..4320, logging each adjustment. The result stays in
 * actualWidth and actualHeight, which start at the requested size and persist between calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	public static final int FRAMESIZE_MAX_WIDTH		= 7680;
	public static final int FRAMESIZE_MAX_HEIGHT	= 4320;
	public static final int FRAMESIZE_MIN_WIDTH		= 4;
	public static final int FRAMESIZE_MIN_HEIGHT	= 4;

	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * Copied from the frame size at construction and used in place of its value afterwards, so
	 * setRound on either object affects only that object.
	 */
	private int round = 2;

	/**
	 * Reads the frame size's fields at once, so it must not be null here, although toString allows
	 * a null one set later.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = this.videoFrameSize.width;
		this.actualHeight = this.videoFrameSize.height;
		this.round = this.videoFrameSize.round;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("{TranscoderVideoFrameSizeHolder: ");
		sb.append("frameIndex: "+this.frameIndex+", ");
		sb.append("sizeIn: "+(this.videoFrameSize == null ? "null" : this.videoFrameSize.width+"x"+this.videoFrameSize.height)+", ");
		sb.append("sizeActual: "+this.actualWidth+"x"+this.actualHeight+", ");
		sb.append("fitMode: \""+(this.videoFrameSize == null ? "null" : TranscoderStreamUtils.frameSizeFitModeToString(this.videoFrameSize.fitMode))+"\", ");
		sb.append("fourcc: "+(this.videoFrameSize == null ? "null" : TranscoderStreamUtils.fourccToString(this.videoFrameSize.getFourcc())));
		sb.append("}");
		
		return sb.toString();
	}

	/**
	 * Crop takes precedence over srcRect when both are set. For example, a 1920x1080 source with
	 * crop {0,0,60,60} becomes 1920x960.
	 */
	public void calculateActualSize(long srcWidth, long srcHeight)
	{
		int crop[] = this.videoFrameSize.getCrop();
		int srcRect[] = this.videoFrameSize.getSrcRect();
		if (crop != null)
		{
			srcWidth = srcWidth - crop[0] - crop[1];
			srcHeight = srcHeight - crop[2] - crop[3];
			// Clamping to 1 keeps the aspect-ratio divisions below from dividing by zero.
			if (srcWidth <= 0)
				srcWidth = 1;
			if (srcHeight <= 0)
				srcHeight = 1;
		}
		else if (srcRect != null)
		{
			srcWidth = srcRect[2];
			srcHeight = srcRect[3];
			if (srcWidth <= 0)
				srcWidth = 1;
			if (srcHeight <= 0)
				srcHeight = 1;
		}
		boolean widthFitted = false;
		boolean heightFitted = false;
		// Mode 2 keeps the requested width and derives the height from the source aspect: width
		// 640 with 1920x1080 gives 640*1080/1920 = 360. Mode 3 keeps the height: height 360 gives
		// 360*1920/1080 = 640. Mode 6 takes the source size, and any other mode leaves the current
		// actual size as it is.
		switch (this.videoFrameSize.fitMode)
		{
			case 2:
				// The int width times the long source height is computed in long, so it cannot
				// overflow int; the division truncates.
				this.actualHeight = this.videoFrameSize.width * srcHeight / srcWidth;
				heightFitted = true;
				break;
			case 3:
				this.actualWidth = this.videoFrameSize.height * srcWidth / srcHeight;
				widthFitted = true;
				break;
			case 6:
				this.actualWidth = srcWidth;
				this.actualHeight = srcHeight;
				break;
		}
		long tmpWidth = this.actualWidth;
		long tmpHeight = this.actualHeight;
		// Rounds to the nearest multiple, with halves going up. With round 16, 360 gives 352 + 16
		// = 368, because 360 % 16 = 8 >= 8; round 1 leaves the size as it is. If round is 0 this
		// divides by zero.
		this.actualWidth = (this.actualWidth / this.round * this.round) + (this.actualWidth % this.round >= ((this.round + 1) / 2) ? this.round : 0);
		this.actualHeight = (this.actualHeight / this.round * this.round) + (this.actualHeight % this.round >= ((this.round + 1) / 2) ? this.round : 0);
		// Warns only for steps above 2, and only when a dimension that was not derived from the
		// aspect ratio has changed.
		if (this.round > 2)
		{
			if (((!widthFitted && tmpWidth != this.actualWidth) || (!heightFitted && tmpHeight != this.actualHeight)))
			{
				WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn("TranscoderVideoFrameSizeHolder.calculateActualSize: Frame size adjusted to be evenly divisible by "+this.round+": from:"+tmpWidth+"x"+tmpHeight+" to:"+this.actualWidth+"x"+this.actualHeight);
			}
		}
		
		// The bounds are applied after rounding, so a clamped value equals the bound itself.
		if (this.actualWidth > FRAMESIZE_MAX_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn("TranscoderVideoFrameSizeHolder.calculateActualSize: Frame width too large: "+actualWidth+" Adjusting to: "+FRAMESIZE_MAX_WIDTH);
			this.actualWidth = FRAMESIZE_MAX_WIDTH;
		}
		
		if (this.actualWidth < FRAMESIZE_MIN_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn("TranscoderVideoFrameSizeHolder.calculateActualSize: Frame width too small: "+actualWidth+" Adjusting to: "+FRAMESIZE_MIN_WIDTH);
			this.actualWidth = FRAMESIZE_MIN_WIDTH;
		}
		
		if (this.actualHeight > FRAMESIZE_MAX_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn("TranscoderVideoFrameSizeHolder.calculateActualSize: Frame height too large: "+actualHeight+" Adjusting to: "+FRAMESIZE_MAX_HEIGHT);
			this.actualHeight = FRAMESIZE_MAX_HEIGHT;
		}
		
		if (this.actualHeight < FRAMESIZE_MIN_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn("TranscoderVideoFrameSizeHolder.calculateActualSize: Frame height too small: "+actualHeight+" Adjusting to: "+FRAMESIZE_MIN_HEIGHT);
			this.actualHeight = FRAMESIZE_MIN_HEIGHT;
		}

		// The debug text is built only when debug is on, and it reports the source size after crop
		// or srcRect.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug("TranscoderVideoFrameSizeHolder.calculateActualSize: frameIndex:"+frameIndex+" src:"+srcWidth+"x"+srcHeight+" dst:"+this.actualWidth+"x"+this.actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize() {
		return videoFrameSize;
	}
	
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize) {
		this.videoFrameSize = videoFrameSize;
	}
	
	public long getFrameIndex() {
		return frameIndex;
	}
	
	public void setFrameIndex(long frameIndex) {
		this.frameIndex = frameIndex;
	}
	
	public long getActualWidth() {
		return actualWidth;
	}
	
	public void setActualWidth(long actualWidth) {
		this.actualWidth = actualWidth;
	}
	
	public long getActualHeight() {
		return actualHeight;
	}
	
	public void setActualHeight(long actualHeight) {
		this.actualHeight = actualHeight;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}
	
}
