/*
 * Turns each raw query row into a Battery object and hands the resulting list back unchanged.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.model.internal.Battery;

import java.sql.Timestamp;
import java.util.List;

import org.hibernate.transform.ResultTransformer;

class SimpleResultTransformer implements ResultTransformer {

	private static final long serialVersionUID = 1L;
	private boolean reverseOrder = false;
	
	public SimpleResultTransformer() {
       
    }
	@Override
	public Object transformTuple(Object[] rowData, String[] aliasNames) {
		
		// Rows must hold voltage, log timestamp and lock id in positions 0, 1 and 2 with these
		// types, or the casts fail; alias names are not consulted.
		String voltage = (String) rowData[0];
		Timestamp timesatmp = (Timestamp) rowData[1];
		
		String lockid = (String) rowData[2];
		
		Battery battery = new Battery();
		battery.setVoltage(voltage);
		battery.setLog_timestamp(timesatmp);
		battery.setLock_id(lockid);
		
		return battery;
	}
	@SuppressWarnings("rawtypes")
	@Override
	public List transformList(List paramList) {
		return paramList;
	}

}
