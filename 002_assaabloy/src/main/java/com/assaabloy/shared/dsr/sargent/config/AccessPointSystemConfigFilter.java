/*
 * Adjusts system configuration settings before they are sent to a door, and handles them in two
 * forms: as config objects and as XML command elements. If the device firmware, read from the
 * filter parameters, does not support system config, all settings are dropped and their names are
 * returned for removal. Otherwise any value above its configured maximum is lowered to that
 * maximum. Values and maxima are compared as integers, so a non-numeric one makes Integer.parseInt
 * throw.
 */
package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccessPointSystemConfigFilter extends AbstractConfigFilter<AccessPointSystemConfig>{
	private static final Logger LOGGER = LogManager.getLogger(AccessPointSystemConfigFilter.class);

	@Override
	public List<String> doFilter(Set<AccessPointSystemConfig> configItems,
			Map<DoorConfigFilterChain.FilterParamters, Object> map) {
		List<String> toBeRemoved = new ArrayList<>();
		String firmWareVersion = map.get(DoorConfigFilterChain.FilterParamters.DEVICE_FIRMWARE_VERSION).toString();
		Door door = (Door) map.get(DoorConfigFilterChain.FilterParamters.DOOR);
 
		for (AccessPointSystemConfig config: configItems){
			// The firmware check does not depend on the loop item, so either every config is
			// listed for removal or none is.
			if(!isFirmwareSupported(firmWareVersion)){
					LOGGER.debug("Filtering commands systemconfig for accesspoint:"+door.getId());
					toBeRemoved.add(config.getSystemConfig().getConfigName());
					continue;
			}
			
			// For example, a value of 12 with a maximum of 10 is rewritten to 10 in place, while a
			// value of 8 is left unchanged.
			if (Integer.parseInt(config.getSystemConfigValue())>Integer.parseInt(config.getSysConfigMaxValue())){
				LOGGER.debug("updating mas commands systemconfig for accesspoint:"+door.getId() + "Max value:"+config.getSysConfigMaxValue()+
						"actual Value:"+config.getSystemConfigValue());
				config.setSystemConfigValue(config.getSysConfigMaxValue());
			}
		}

		return toBeRemoved;
	}

	private boolean isFirmwareSupported(String firmware) {
		boolean result = false;
		try {
			// A FirmwareException is caught below and counts as unsupported firmware, so the
			// method returns false.
			result=FIRMWARE.isValidFirmwareForSystemConfig(firmware);
		} catch (FirmwareException e) {
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug(e.getMessage());
			}
		}
		return result;
	}

	@Override
	public List<String> doFilter(Element element, String commandName,
			Map<DoorConfigFilterChain.FilterParamters, Object> map) {
	    List<String> tobeRemoved = new ArrayList<String>();
		if ("SYSTEMCONFIG".equals(commandName)){
			Door door = (Door) map.get(DoorConfigFilterChain.FilterParamters.DOOR);
			List<Node> removednodes = new ArrayList<>();
			Map<String,Pair<String,String>> systemConfigs =  new HashMap<>();
			// Maps each setting code, as text, to its config name and maximum, so parsed XML
			// commands, which are keyed by code, can be resolved.
			for ( AccessPointSystemConfig c : door.getDoorSystemConfig() ) {
				systemConfigs.put(c.getCode().toString(), new Pair<String,String>(c.getSystemConfig().getConfigName(),c.getSysConfigMaxValue()));
			}

			String firmWareVersion = map.get(DoorConfigFilterChain.FilterParamters.DEVICE_FIRMWARE_VERSION).toString();

			if(!isFirmwareSupported(firmWareVersion)){
				LOGGER.debug("Filtering commands systemconfig for accesspoint xml:"+door.getId());
				NodeList children = element.getChildNodes();
				// Children are copied into a list before removal because a DOM NodeList is live
				// and would shift as nodes are removed.
				for (int s = 0; s < children.getLength(); s++) {
					removednodes.add(children.item(s));
				}

				for(Node node :removednodes){
					element.removeChild(node);
				}

			}else {
				List<Node> nodes = new ArrayList<>();
				NodeList children = element.getChildNodes();
				for (int s = 0; s < children.getLength(); s++) {
					nodes.add(children.item(s));
				}
				
				// Walking the copied list keeps replaceChild from disturbing the iteration, and
				// nodes the parser returns null for are skipped.
				for(Node n :nodes){
					Pair<String,String> command = XMLParseUtil.parseSystemConfigCommand(n);
					if (command == null) {
						continue;
					}
					String maxValue = systemConfigs.get(command.getLeft()).getRight();
					String value =command.getRight();
					if (Integer.parseInt(value)>Integer.parseInt(maxValue)){
						LOGGER.debug("updating mas commands systemconfig for accesspoint xml:"+door.getId() + "Max value:"+maxValue+
								"actual Value:"+value);
						element.replaceChild(XMLParseUtil.createSystemConfigCommandParameter(n.getOwnerDocument(),command.getLeft(),maxValue), n);
					}
				}
			
			}
			
			// Only the unsupported-firmware branch fills removednodes, so names are returned only
			// in that case, translated from codes to config names through the map built above.
			for(Node node :removednodes){
				Pair<String,String> command = XMLParseUtil.parseSystemConfigCommand(node);
				if (command != null) {
					tobeRemoved.add(systemConfigs.get(command.getLeft()).getLeft());
				}
			}
		}
		return tobeRemoved;
	}
}
