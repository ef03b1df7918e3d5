package com.assaabloy.shared.dsr.model.internal.log;

import com.assaabloy.shared.dsr.model.internal.Battery;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A search over battery level readings: serial numbers (unless all battery locks are selected),
 * a date range, sort and page going in; one page and the total count coming out.
 */
@Getter
@Setter
public class BatteryInternalSearchBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> searchList;

	private boolean allBatteryEndPointSelected;

	private Date startDate;

	private Date endDate;

	private String sortBy;

	private String sortOrder;

	private int offset;

	private int maxResult;

	private int totalRecordsCount;

	private List<Battery> paginatedResultList;
}
