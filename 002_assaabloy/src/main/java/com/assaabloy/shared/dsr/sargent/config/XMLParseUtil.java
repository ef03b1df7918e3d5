/*
 * Reads single configuration settings and system-config pairs out of DOM elements, and builds the
 * element for a system setting. parseConfigCommand extracts a numeric parameter code, a type name
 * and value text, and createParameterValue parses that text into the typed value of a
 * CommandSetConfig. parseSystemConfigCommand and createSystemConfigCommandParameter share the same
 * two tag names, so an element built by the latter parses back into its id and value strings.
 */
package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueBoolean;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueHexString;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueInt;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueShort;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueString;
import com.assaabloy.stg.commons.collections.Pair;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParseUtil {

	/**
	 * Returns null for a non-element node. Only the first paramname and paramvalue descendants are
	 * read; a missing tag, a missing paramtype attribute or empty text throws
	 * NullPointerException.
	 */
	public static CommandSetConfig parseConfigCommand(Node fstNode) {
		CommandSetConfig config = null;
		if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

			Element fstElmnt = (Element) fstNode;
			NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("paramname");
			Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
			NodeList fstNm = fstNmElmnt.getChildNodes();
			String paramName = fstNm.item(0).getNodeValue();

			NodeList lstNmElmntLst = fstElmnt.getElementsByTagName("paramvalue");
			Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
			NodeList lstNm = lstNmElmnt.getChildNodes();
			String paramTypeString = lstNmElmntLst.item(0).getAttributes().getNamedItem("paramtype").getNodeValue();
			// ConfigType.valueOf is case-sensitive and throws IllegalArgumentException for text
			// naming no constant.
			ConfigType paramType = ConfigType.valueOf(paramTypeString);
			String paramValue = lstNm.item(0).getNodeValue();
			// The parameter is identified by a decimal code through intToEnum, not by the enum
			// name that ConfigCommandFactory uses.
			ConfigItem configItem = ConfigItem.intToEnum(Integer.parseInt(paramName));
			ConfigParameterValue parameterValue = createParameterValue(configItem, paramType,paramValue);
			config = new CommandSetConfig(parameterValue);
		}
		return config;
	}

	
	private static ConfigParameterValue createParameterValue(ConfigItem configItem, ConfigType configType,String configValue) {
		ConfigParameterValue configParameterValue;
		switch (configType) {
		case BOOL:
			// "1" or any case of "true" gives true; every other text, including "0", gives false.
			if(configValue.equals("1")){
				configParameterValue=new ConfigParameterValueBoolean(configItem, true);
			}else{
				configParameterValue =new ConfigParameterValueBoolean(configItem, Boolean.parseBoolean(configValue));	
			}
			break;
		case STRING:
			if (configItem == ConfigItem.CONFIGITEM_SCHEDULER_HOD) {
				configParameterValue = new ConfigParameterValueHexString(configItem, configValue);
			} else {
				configParameterValue = new ConfigParameterValueString(configItem, configValue);
			}
			break;
		case U16:
			// Text is parsed as decimal, so non-numeric text throws NumberFormatException; U32
			// goes through Long so values above Integer.MAX_VALUE still parse.
			configParameterValue = new ConfigParameterValueShort(configItem, Integer.valueOf(configValue).intValue());
			break;
		case U32:
			configParameterValue = new ConfigParameterValueInt(configItem, Long.valueOf(configValue));
			break;
		case U8:
			configParameterValue = new ConfigParameterValueByte(configItem, Integer.valueOf(configValue));
			break;
		// EMPTY has no case here, so an XML setting cannot carry an empty value.
		default:
			throw new UnsupportedOperationException("Unknown configuration data type");
		}
		return configParameterValue;
	}

	/**
	 * Returns the first systemconfigid and systemConfigValue texts as an (id, value) pair, or null
	 * for a non-element node.
	 */
	public static Pair<String, String> parseSystemConfigCommand(Node fstNode) {
		Pair<String, String> configPair = null;
		if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

			Element fstElmnt = (Element) fstNode;
			NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("systemconfigid");
			Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
			NodeList fstNm = fstNmElmnt.getChildNodes();
			String configString = fstNm.item(0).getNodeValue();

			NodeList lstNmElmntLst = fstElmnt.getElementsByTagName("systemConfigValue");
			Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
			NodeList lstNm = lstNmElmnt.getChildNodes();
			String configValue = lstNm.item(0).getNodeValue();
			configPair = new Pair<>(configString, configValue);
		}
		return configPair;
	}

	/**
	 * The returned config element is not attached; the caller must append it into the document.
	 */
	public static Element createSystemConfigCommandParameter(Document document, String systemConfigIdString,
			String systemConfigModeString) {
		Element alarmsElement = document.createElement("config");
		Element systemConfigId = document.createElement("systemconfigid");
		Element systemConfigMode = document.createElement("systemConfigValue");
		systemConfigId.appendChild(document.createTextNode(systemConfigIdString));
		systemConfigMode.appendChild(document.createTextNode(systemConfigModeString));
		alarmsElement.appendChild(systemConfigId);
		alarmsElement.appendChild(systemConfigMode);
		return alarmsElement;

	}

}
