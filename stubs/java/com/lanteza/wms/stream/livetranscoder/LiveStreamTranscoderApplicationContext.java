// Stand-in for the media server: an application's transcoder settings (template name, template folder, properties)
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderApplicationContext
{
	private final String templateName;
	private final String templateDir;
	private final WMSProperties properties = new WMSProperties();

	/**
	 * templateName may be a comma list and hold ${SourceStreamName}; templateDir may hold ${com.lanteza.wms.context.*} variables.
	 */
	public LiveStreamTranscoderApplicationContext(String templateName, String templateDir)
	{
		this.templateName = templateName;
		this.templateDir = templateDir;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * The properties each live stream transcoder of the application starts with.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
}
