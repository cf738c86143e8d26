package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * One overlay image and its placement: drawn at dstX/dstY, or placed by the align bits (left
 * 0x01, hcenter 0x02, right 0x04, top 0x10, vcenter 0x20, bottom 0x40), at dstWidth x dstHeight
 * (0 or less = the image's own size), with opacity 0-100. A relative image path is resolved
 * against the vhost home.
 */
public class TranscoderVideoOverlayFrame
{
	private Object lock = new Object();
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private boolean checkForUpdates = false;
	private int opacity = 100;
	private int dstX = 0;
	private int dstY = 0;
	private int dstWidth = 0;
	private int dstHeight = 0;
	private int dstAlign = 0x11;
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	private long imageLastModified = -1;

	/**
	 * Reads the image into a 4-byte B,G,R,A picture; without reload an image already loaded is
	 * kept.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean reload)
	{
		synchronized(lock)
		{
			if (!reload && videoFrame.isGood())
				return true;
		}

		File file = getImageFile(appInstance);
		if (file == null)
			return false;

		try
		{
			long lastModified = file.lastModified();
			BufferedImage image = ImageIO.read(file);
			if (image == null)
			{
				WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).warn("TranscoderVideoOverlayFrame.loadImage[" + file + "]: Not a readable image");
				return false;
			}

			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			byte[] bytes = new byte[width*height*4];
			for(int i=0; i<pixels.length; i++)
			{
				bytes[i*4] = (byte)pixels[i];
				bytes[i*4+1] = (byte)(pixels[i] >> 8);
				bytes[i*4+2] = (byte)(pixels[i] >> 16);
				bytes[i*4+3] = (byte)(pixels[i] >>> 24);
			}

			TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
			frame.width = width;
			frame.height = height;
			frame.bytes = bytes;
			synchronized(lock)
			{
				videoFrame = frame;
				imageLastModified = lastModified;
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage[" + file + "] ", e);
		}
		return false;
	}

	/**
	 * True when the image file exists and changed since it was last loaded.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		File file = getImageFile(appInstance);
		if (file == null || !file.exists())
			return false;
		synchronized(lock)
		{
			return file.lastModified() != imageLastModified;
		}
	}

	private File getImageFile(IApplicationInstance appInstance)
	{
		if (imagePath == null || imagePath.trim().length() == 0)
			return null;
		File file = new File(imagePath.trim());
		if (!file.isAbsolute() && appInstance != null)
			file = new File(appInstance.getVHost().getHomePath(), imagePath.trim());
		return file;
	}

	/**
	 * The loaded picture (not good until an image is loaded) with the current placement.
	 */
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			videoFrame.dstX = dstX;
			videoFrame.dstY = dstY;
			videoFrame.dstWidth = Math.max(dstWidth, 0);
			videoFrame.dstHeight = Math.max(dstHeight, 0);
			videoFrame.dstAlign = dstAlign;
			videoFrame.opacity = opacity;
			return videoFrame;
		}
	}

	/**
	 * A fully transparent overlay is not drawn at all.
	 */
	public boolean isTransparent()
	{
		return opacity <= 0;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public boolean isCheckForUpdates()
	{
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
