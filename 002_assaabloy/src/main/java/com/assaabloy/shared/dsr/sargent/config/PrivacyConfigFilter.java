/*
 * Drops configuration items whose name contains PRIVACY when the device firmware is not of the
 * CURRENT type. Both doFilter variants call isPrivacySupported, which reads the firmware version
 * from the filter parameter map. The set variant only reports names to remove. The element variant
 * removes matching children of a SETCONFIG element in place and reports their enum names.
 */
package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain.FilterParamters;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber.FirmwareVersionType;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Leaves out the privacy configuration items (those whose name holds "PRIVACY") for locks whose
 * firmware is not of the current ("cx") kind, which do not know them.
 */
public class PrivacyConfigFilter extends AbstractConfigFilter<AccessPointConfigItem> {
    private static final String PRIVACY = "PRIVACY";

    /**
     * Leaves the set untouched and returns the names of matching items; an empty list means there
     * is nothing to remove.
     */
    @Override
    public List<String> doFilter(Set<AccessPointConfigItem> configItems, Map<FilterParamters, Object> map) {
        List<String> toBeRemoved = new ArrayList<>();
        if (!isPrivacySupported(map)) {
            for (AccessPointConfigItem configItem : configItems) {
                if (configItem.getConfigItem().getName().contains(PRIVACY)) {
                    toBeRemoved.add(configItem.getConfigItem().getName());
                }
            }
        }
        return toBeRemoved;
    }

    /**
     * Removes the privacy items from a SETCONFIG element.
     */
    @Override
    public List<String> doFilter(Element element, String commandName, Map<FilterParamters, Object> map) {
        List<String> removed = new ArrayList<>();
        if ("SETCONFIG".equals(commandName) && !isPrivacySupported(map)) {
            // Children are copied first because getChildNodes returns a live list that would shift
            // under removeChild and skip nodes.
            List<Element> configs = new ArrayList<>();
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    configs.add((Element) children.item(i));
                }
            }
            for (Element config : configs) {
                // Each child must hold a paramname element whose trimmed text is a decimal number,
                // or parsing fails.
                ConfigItem item = ConfigItem.intToEnum(
                        Integer.parseInt(config.getElementsByTagName("paramname").item(0).getTextContent().trim()));
                // A number with no matching item yields null, and that child stays in the element.
                if (item != null && item.name().contains(PRIVACY)) {
                    element.removeChild(config);
                    removed.add(item.name());
                }
            }
        }
        return removed;
    }

    private boolean isPrivacySupported(Map<FilterParamters, Object> map) {
        Object firmwareVersion = map.get(FilterParamters.DEVICE_FIRMWARE_VERSION);
        // A missing version counts as unsupported, so the privacy items are then filtered out.
        return firmwareVersion != null
                && FIRMWARE.findFirmwareVersionType(firmwareVersion.toString()) == FirmwareVersionType.CURRENT;
    }
}
