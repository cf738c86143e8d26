package com.lanteza.wms.transcoder.model;

/**
 * A native codec parameter: its value plus the name it has in templates (group.variable) and a
 * description.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	private String groupName = null;
	private String variableName = null;
	private String description = null;

	/**
	 * settingIndex and dataType go into the inherited fields. The names have no setters, so they
	 * stay fixed after construction.
	 */
	public TranscoderNativeParameterHolder(int settingIndex, int dataType, String groupName, String variableName, String description)
	{
		this.settingIndex = settingIndex;
		this.dataType = dataType;
		this.groupName = groupName;
		this.variableName = variableName;
		this.description = description;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getDescription()
	{
		return description;
	}
}
