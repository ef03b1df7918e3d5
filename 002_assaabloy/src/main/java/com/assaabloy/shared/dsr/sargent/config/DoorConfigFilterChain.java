package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Config filters run one after the other over a door's configuration before it is sent. The
 * chain collects the names of what they leave out.
 */
public interface DoorConfigFilterChain<T> {

    /**
     * What a filter is told about the door: the Door and its firmware version.
     */
    enum FilterParamters {
        DOOR,
        DEVICE_FIRMWARE_VERSION
    }

    /**
     * Runs the next filter; false when none is left.
     */
    boolean doFilter(Set<T> configItems, Map<FilterParamters, Object> map);

    boolean doFilter(DeviceSpecificCommand deviceSpecificCommand, Map<FilterParamters, Object> map);

    List<String> getFilteredConfigItems();

    void addFilteredConfigItems(List<String> filteredConfigItems);

    List<String> getFilteredNodes();

    void addFilteredNodes(List<String> filteredNodes);

    void logFilteredItems(Logger logger, Door door);

    void logFilteredItemsForImportedDoor(Logger logger, ImportedDoor door);
}
