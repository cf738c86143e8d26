// Replacement for a library of the media server: XPath and DOM helpers for configuration files
package com.lanteza.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/** The trimmed text of the node at path (relative to node), or dflt if there is none. */
	public static String getXMLPropertyStr(XPath xPath, String path, Element node, String dflt)
	{
		try
		{
			Node found = (Node)xPath.evaluate(path, node, XPathConstants.NODE);
			return found == null ? dflt : getNodeValue(found);
		}
		catch (XPathExpressionException e)
		{
			return dflt;
		}
	}

	public static String getXMLPropertyStr(XPath xPath, String path, Element node)
	{
		return getXMLPropertyStr(xPath, path, node, null);
	}

	public static int getXMLPropertyInt(XPath xPath, String path, Element node, int dflt)
	{
		String value = getXMLPropertyStr(xPath, path, node, null);
		try
		{
			return value == null ? dflt : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	public static boolean getXMLPropertyBool(XPath xPath, String path, Element node, boolean dflt)
	{
		String value = getXMLPropertyStr(xPath, path, node, null);
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		return dflt;
	}

	/** The first direct child element with this tag name, or null. */
	public static Node getNodeByTagName(Element node, String tagName)
	{
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName))
				return child;
		}
		return null;
	}

	/** The trimmed text content of the node ("" for an empty element). */
	public static String getNodeValue(Node node)
	{
		return node.getTextContent().trim();
	}

	/**
	 * Puts each Property element at path (Name, Value and an optional Type of Boolean, Integer, Long
	 * or Double) into the properties, with its value converted to that type.
	 */
	public static void loadConfigProperies(Element node, String path, WMSProperties properties)
	{
		try
		{
			NodeList list = (NodeList)newXPathFactory().newXPath().evaluate(path, node, XPathConstants.NODESET);
			for (int i = 0; i < list.getLength(); i++)
			{
				Element property = (Element)list.item(i);
				Node nameNode = getNodeByTagName(property, "Name");
				Node valueNode = getNodeByTagName(property, "Value");
				if (nameNode == null || valueNode == null)
					continue;
				Node typeNode = getNodeByTagName(property, "Type");
				String type = typeNode == null ? "String" : getNodeValue(typeNode);
				String value = getNodeValue(valueNode);
				Object obj = value;
				if (type.equalsIgnoreCase("Boolean"))
					obj = Boolean.valueOf(value);
				else if (type.equalsIgnoreCase("Integer"))
					obj = Integer.valueOf(value);
				else if (type.equalsIgnoreCase("Long"))
					obj = Long.valueOf(value);
				else if (type.equalsIgnoreCase("Double"))
					obj = Double.valueOf(value);
				properties.put(getNodeValue(nameNode), obj);
			}
		}
		catch (XPathExpressionException e)
		{
			throw new IllegalArgumentException("Bad property path: " + path, e);
		}
	}
}
