package com.assaabloy.shared.dsr.sargent.dao;

import com.assaabloy.shared.dsr.dao.GenericDAO;
import com.assaabloy.shared.dsr.sargent.S2Door;

/**
 * The locks known to the module, found by door id ("middlewareDoorId") or serial number
 * ("serialnumber").
 */
public interface S2DoorDAO extends GenericDAO<S2Door> {
}
