package com.assaabloy.shared.dsr.sargent.dao;

import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;
import com.assaabloy.shared.dsr.sargent.S2Door;

/**
 * The known locks in the sargent schema (table assaabloy_ipr3_s2door).
 */
public class S2DoorDAOImpl extends HibernateDAOImpl<S2Door> implements S2DoorDAO {

	public S2DoorDAOImpl() {
		super(S2Door.class);
	}
}
