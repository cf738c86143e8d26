package com.lanteza.wms.transcoder.model;

/**
 * The data track of one destination: data packets and onMetaData are passed through to its output.
 */
public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination streamDestination)
	{
		// Sets the inherited destination before the owner calls init.
		destination = streamDestination;
	}
}
