// Replacement for a library of the media server: a value of the side data that travels with a packet
package com.lanteza.wms.amf;

public interface IAMFPacketExtraData
{
}
