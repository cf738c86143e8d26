package com.lanteza.wms.transcoder.vod;

/**
 * The logger class of the thumbnailer context.
 */
public class TranscoderVODSession
{
}
