// Replacement for a library of the media server: the common type of the decoded video codec configs
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
}
