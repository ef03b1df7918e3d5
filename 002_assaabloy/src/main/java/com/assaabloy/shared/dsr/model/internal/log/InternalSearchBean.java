package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity search over log entries: the criteria going in, one page of results and the total
 * count coming out. activityType is ACCESSPOINT (searchList holds origin ids) or CARDHOLDER
 * (searchList holds user ids).
 */
@Getter
@Setter
public class InternalSearchBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String activityType;

	private Collection searchList;

	private List<LogCode> auditEventList;

	private Date startDate;

	private Date endDate;

	private String sortBy;

	private String sortOrder;

	private int offset;

	private int maxResult;

	private int totalRecordsCount;

	private List<LogEntry> paginatedResultList;
}
