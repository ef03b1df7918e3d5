/*
 * Reads, writes, flags and purges log entries through the current Hibernate session, mixing
 * Criteria, HQL and native SQL, and also reads battery level rows, config parameters and email
 * settings. Unread entries are fetched oldest first in capped batches and flagged read by id. Read
 * entries are counted against a retention limit, fetched oldest first, and deleted together with
 * their data rows, except ids in a retention list such as the one
 * fetchBatteryReplacementEventRetentionLogId builds. saveLogs persists every entry except a
 * COMMUNICATION_ERROR for an origin that already has one stored within the past hour. getActivity
 * and getBatteryBySearchContext fill the search bean they receive with a total count from an
 * unpaged query, then with one sorted page of results.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;
import com.assaabloy.shared.dsr.dao.LockUnavailableDAOException;
import com.assaabloy.shared.dsr.dao.LogEntryDAO;
import com.assaabloy.shared.dsr.model.internal.Battery;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOriginType;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.transform.Transformers;
import org.hibernate.type.LongType;
import org.springframework.util.NumberUtils;

/**
 * Hibernate Implementation of the {@link LogEntryDAO}
 */
public class LogEntryDAOImpl extends HibernateDAOImpl<LogEntry> implements LogEntryDAO {

	private static final Logger LOGGER = LogManager.getLogger(LogEntryDAOImpl.class);
	/**
	 * Entity property that getActivity sorts by when no other sort field is requested; it is the
	 * same timeStamp property that the date filters compare against.
	 */
	private static final String SORTBY_DATE = "timeStamp";
	/**
	 * Compared case-insensitively with the requested sort order; any other value, including null,
	 * sorts ascending.
	 */
	private static final String SORT_DESCENDING = "desc";
	/**
	 * Activity types accepted by getActivity, matched case-insensitively; the first filters
	 * entries by origin id, the second by user id.
	 */
	private static final String ACCESS_POINT_ACTIVITY = "ACCESSPOINT";
	private static final String CARD_HOLDER_ACTIVITY = "CARDHOLDER";

	public LogEntryDAOImpl() {
		super(LogEntry.class);
	}

	@Override
	public List <LogEntry> getAllLogsForDoor(String originId) {
		return getByEqRestriction("origin.originId", originId);
	}

	@Override
	public List <LogEntry> getLogsByDateForDoor(String originId, Date startDate, Date endDate) {
		// Join type 1 is Hibernate's left outer join, so entries with no cardholder are still
		// returned while cardholder fields stay usable in restrictions.
		Criteria criteria = getCurrentSession().createCriteria(LogEntry.class).createAlias("cardholder", "cardholder", 1);

		criteria.add(Restrictions.eq("origin.originId", originId));

		// timeStamp is held as a Calendar (getLastSavedDate calls getTime on it), so both Date
		// bounds are wrapped in Calendars before comparison.
		Calendar startCal = GregorianCalendar.getInstance();
		startCal.setTime(startDate);
		Calendar endCal = GregorianCalendar.getInstance();
		endCal.setTime(endDate);
		// Half-open range: an entry exactly at startDate is included and one exactly at endDate is
		// not, so adjacent windows such as 10:00–11:00 and 11:00–12:00 never share an entry.
		criteria.add(Restrictions.ge("timeStamp", startCal));
		criteria.add(Restrictions.lt("timeStamp", endCal));
		return criteria.list();
	}

	@Override
	public List <LogEntry> getLogsByDate(Date startDate, Date endDate) {
		// Same left join and half-open [startDate, endDate) range as getLogsByDateForDoor, but
		// across all origins; the bounds are logged as Dates in the system time zone.
		Criteria criteria = getCurrentSession().createCriteria(LogEntry.class).createAlias("cardholder", "cardholder",
				1);

		Calendar startCal = GregorianCalendar.getInstance();
		startCal.setTime(startDate);
		Calendar endCal = GregorianCalendar.getInstance();
		endCal.setTime(endDate);
		LOGGER.info("Log Start date: " + startCal.getTime());
		LOGGER.info("Log End date: " + endCal.getTime());
		criteria.add(Restrictions.ge("timeStamp", startCal));
		criteria.add(Restrictions.lt("timeStamp", endCal));
		return criteria.list();
	}

	@Override
	public List <LogEntry> getAllUnreadLogsForDoor(String originId) {
		// Oldest unread entries of one origin, capped at 101 rows; once these are marked read they
		// drop out of the filter, so a repeated call returns the next ones.
		Query q = getCurrentSession().createQuery(
				"from LogEntry where read = :readBit and origin.originId = :originId order by timeStamp asc");
		q.setBoolean("readBit", false);
		q.setString("originId", originId);
		q.setMaxResults(101);

		return q.list();
	}

	@Override
	public List <LogEntry> getByParams(Map params, int maxAmount) throws DAOException {
		try {
			Session session = getCurrentSession();
			// Each map key is used as a property path, with the left-joined cardholder alias
			// allowing cardholder paths; a null value becomes an IS NULL test and any other value
			// an equality test, all ANDed. Example: {read=false, userId=null} gives read = false
			// and userId is null.
			Criteria criteria = session.createCriteria(LogEntry.class).createAlias("cardholder", "cardholder", 1);
			for (Object object : params.entrySet()) {
				Map.Entry entry = (Map.Entry) object;
				if (entry.getValue() == null) {
					criteria.add(Restrictions.isNull(entry.getKey().toString()));
					continue;
				}
				criteria.add(Restrictions.eq(entry.getKey().toString(), entry.getValue()));
			}
			// Ordering by id keeps the maxAmount cut deterministic, so the same data yields the
			// same rows.
			criteria.addOrder(Order.asc("id"));

			criteria.setMaxResults(maxAmount);
			return criteria.list();
		} catch (LockAcquisitionException le) {
			throw new LockUnavailableDAOException("Could not acquire database lock", le);
		} catch (HibernateException e) {
			LOGGER.error("Failed to find by params, objects of type LogEntry", e);
			throw new DAOException("Failed to find by null property, objects of type LogEntry", e);
		}
	}

	@Override
	public List <LogEntry> getAllUnreadLogs() {
		// Same as getAllUnreadLogsForDoor without the origin filter: the oldest 101 unread entries
		// across all origins.
		Query q = getCurrentSession().createQuery("from LogEntry where read = :readBit order by timeStamp asc");
		q.setBoolean("readBit", false);
		q.setMaxResults(101);
		return q.list();
	}

	@Override
	public void markLogsAsRead(List <LogEntry> logs) {
		if (logs.isEmpty()) {
			return;
		}
		// One bulk HQL update runs per entry, keyed by logId; bulk updates bypass the session, so
		// LogEntry objects already loaded keep their old read flag in memory.
		for (LogEntry log : logs) {
			Query q = getCurrentSession().createQuery("update LogEntry set read = true " + " where logId = :logId");
			q.setParameter("logId", Long.valueOf(log.getLogId()));
			q.executeUpdate();
		}
	}

	@Override
	public void saveLogs(List <LogEntry> logs) {
		Session session = getCurrentSession();
		for (LogEntry log : logs) {

			// Check for COMMUNICATION_ERROR type of log
			if (LogCode.COMMUNICATION_ERROR.equals(log.getCode())) {
				LOGGER.info("COMMUNICATION_ERROR occured for accesspoint {}", log.getOrigin().getOriginId());
				// The look-back window is [now minus one hour, now) for this origin, read from the
				// database. Example: with an error stored at 10:20, a new one at 10:50 only goes
				// to the log file, while one at 11:25 (window from 10:25) is persisted.
				List <LogEntry> existingLogList = this.getLogsByDateForDoor(log.getOrigin().getOriginId(),
						getOneHourBeforeCurrentDateTime(), getCurrentDateTime());
				boolean commErrorExists = existingLogList.stream()
						// Check whether any communication error exists in last one hour for the accesspoint
						.anyMatch(existingLog -> LogCode.COMMUNICATION_ERROR.equals(existingLog.getCode()));
				if (commErrorExists) {
					// Only written to the log file if a COMMUNICATION_ERROR was already saved within the last hour
					LOGGER.info(
							"Since communication error already exists for lock {} within 1 hour, logging it in log file only : {}",
							log.getOrigin().getOriginId(), log);
					continue;
				} else {
					LOGGER.info("Saving communication error to DB");
					session.persist(log);

				}
			} else {
				// Entries with any other code are persisted without a duplicate check.
				session.persist(log);
			}
		}
	}

	/**
	 * Takes LocalDateTime.now, replaces its time part with a second LocalTime.now reading, and
	 * converts the result to a Date through the system default zone.
	 */
	public Date getCurrentDateTime() {
		LocalDateTime currentDateTime = LocalDateTime.now();
		LocalTime currentTime = LocalTime.now();
		LocalDateTime localDateTime = currentDateTime.with(currentTime);
		Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
		return date;
	}

	public Date getOneHourBeforeCurrentDateTime() {
		LocalDateTime currentDateTime = LocalDateTime.now();

		// Subtract 1 hour from the current date and time
		LocalDateTime oneHourBeforeCurrentDateTime = currentDateTime.minusHours(1);

		// Convert LocalDateTime to Date
		Date date = Date.from(oneHourBeforeCurrentDateTime.atZone(ZoneId.systemDefault()).toInstant());
		return date;
	}

	@Override
	public long getNumberOfLogEntriesToBeDeleted(long maxLogEntriesToBeRetained) {
		// Counts read entries only and subtracts the retention limit; a negative result means
		// nothing needs deleting. Example: 1200 read entries with 1000 retained gives 200, while
		// 800 read gives -200.
		Query q = getCurrentSession()
				.createQuery("select count(le.id) from LogEntry as le where le.read = :readBit");
		q.setParameter("readBit", Boolean.valueOf(true));
		List <Long> list = q.list();
		long numberOfEntries = list.get(0).longValue();
		return numberOfEntries - maxLogEntriesToBeRetained;
	}

	@Override
	public List <LogEntry> getLogEntries(int maxBatchSize) {
		// Returns the oldest read entries first, capped at maxBatchSize; unread entries are never
		// returned here.
		Query q = getCurrentSession().createQuery("from LogEntry where read = :readBit order by timeStamp asc");
		q.setParameter("readBit", Boolean.valueOf(true));
		q.setMaxResults(maxBatchSize);
		return q.list();
	}

	@Override
	public int deleteLogEntries(List <LogEntry> logs, List<Long> batteryReplacementEventRetentionLogIds) {
		ArrayList <Long> logIds = new ArrayList <>();
		// Entries whose id is in the retention list are skipped; for example, logs 5, 6 and 7 with
		// a retention list of [6] delete only 5 and 7.
		for (LogEntry log : logs) {
			if(!batteryReplacementEventRetentionLogIds.contains(log.getLogId())) {
				logIds.add(Long.valueOf(log.getLogId()));
			}
		}

		// If the list was empty or every entry was retained, no SQL runs, which also avoids
		// sending an empty IN list.
		if (logIds.isEmpty()) {
			return 0;
		}

		// Data rows that reference the entries are removed first, in native SQL, so no data row is
		// left pointing at a deleted entry.
		Query q = getCurrentSession().createSQLQuery("delete from assaabloy_core_logdata where dsr_logentryid in (:logIds)");
		q.setParameterList("logIds", logIds);
		q.executeUpdate();

		// The return value counts only rows removed from the entry table, not the data rows.
		q = getCurrentSession().createSQLQuery("delete from assaabloy_core_logentry where dsr_logid in (:logIds)");
		q.setParameterList("logIds", logIds);
		return q.executeUpdate();
	}

	@Override
	public int deleteCommunicationLogEntries(String originId) {
		LOGGER.info("deleteCommunicationLogEntries called for {}", originId);

		// Same two-step order as deleteLogEntries: the data rows of this origin's entries with the
		// five communication codes go first through a native subselect, then the entries
		// themselves through HQL.
		Query q = getCurrentSession().createSQLQuery(
				"delete from assaabloy_core_logdata where dsr_logentryid in (select dsr_logid from assaabloy_core_logentry where dsr_originid = :originId and dsr_code in ('COMMUNICATION_START','COMMUNICATION_ERROR','COMMUNICATION_TIMEOUT','COMMUNICATION_HW_DISABLED','COMMUNICATION_END'))");
		q.setString("originId", originId);
		q.executeUpdate();

		q = getCurrentSession().createQuery(
				"delete from LogEntry where origin.originId = :originId and code in ('COMMUNICATION_START','COMMUNICATION_ERROR','COMMUNICATION_TIMEOUT','COMMUNICATION_HW_DISABLED','COMMUNICATION_END')");
		q.setString("originId", originId);
		return q.executeUpdate();
	}

	@Override
	public void markNonCommunicationLogsAsRead(String originId) {
		// Flags every entry of the origin as read except those with the five communication codes,
		// which keep their current read flag.
		Query q = getCurrentSession()
				.createQuery("update LogEntry set read = true where origin.originId = :originId and code not in ('COMMUNICATION_START','COMMUNICATION_ERROR','COMMUNICATION_TIMEOUT','COMMUNICATION_HW_DISABLED','COMMUNICATION_END')");
		q.setString("originId", originId);
		q.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	@Override
	public InternalSearchBean getActivity(InternalSearchBean actSearchBean) {
		LOGGER.info("last call to LogEntryDAOImpl.getActivity() Start");
		// crit stays null when the bean is null or its activity type matches neither constant; the
		// bean is then returned untouched, or null is returned.
		Criteria crit = null;
		List <LogEntry> selectedLogs;
		int totalNoOfRecords;
		if (actSearchBean != null) {
			if (ACCESS_POINT_ACTIVITY.equalsIgnoreCase(actSearchBean.getActivityType())) {
				LOGGER.info("fetch ACCESS POINT type acctivity ");
				// setProjection turns this Criteria into a row-count query, so a fresh Criteria
				// with the same filters is built afterwards for the page; the count runs without
				// offset, limit or order, so it covers every match.
				crit = getAccessPointActivityCreteria(actSearchBean);
				// rowCount yields a Long; Spring's NumberUtils throws instead of truncating if the
				// count does not fit into an int.
				totalNoOfRecords = NumberUtils.convertNumberToTargetClass(
						(Long) crit.setProjection(Projections.rowCount()).uniqueResult(), Integer.class);
				LOGGER.info("total AP activity count " + totalNoOfRecords);
				actSearchBean.setTotalRecordsCount(totalNoOfRecords);
				crit = getAccessPointActivityCreteria(actSearchBean);
			} else if (CARD_HOLDER_ACTIVITY.equalsIgnoreCase(actSearchBean.getActivityType())) {
				LOGGER.info("fetch CARDHOLDER type acctivity ");
				// Cardholder activity follows the same count-then-rebuild steps, filtering by user
				// id instead of origin id.
				crit = getCredentialHolderActivityCreteria(actSearchBean);
				totalNoOfRecords = NumberUtils.convertNumberToTargetClass(
						(Long) crit.setProjection(Projections.rowCount()).uniqueResult(), Integer.class);
				LOGGER.info("total CH activity count " + totalNoOfRecords);
				actSearchBean.setTotalRecordsCount(totalNoOfRecords);
				crit = getCredentialHolderActivityCreteria(actSearchBean);
			}
		}
		if (crit != null) {
			LOGGER.info("set Page Paramaeter before fetching list from DB");

			// The offset is always applied; a maxResult of 0 means no page size limit.
			crit.setFirstResult(actSearchBean.getOffset());
			if (actSearchBean.getMaxResult() != 0) {
				crit.setMaxResults(actSearchBean.getMaxResult());
			}
			// Example: a null or timeStamp sortBy with sortOrder DESC sorts newest first, and
			// sortBy code with a null sortOrder sorts by code ascending; any other sortBy is
			// passed to Order as a property name.
			if (actSearchBean.getSortBy() == null || SORTBY_DATE.equals(actSearchBean.getSortBy())) {
				if (SORT_DESCENDING.equalsIgnoreCase(actSearchBean.getSortOrder())) {
					crit.addOrder(Order.desc(SORTBY_DATE));
				} else {
					crit.addOrder(Order.asc(SORTBY_DATE));
				}
			} else if (SORT_DESCENDING.equalsIgnoreCase(actSearchBean.getSortOrder())) {
				crit.addOrder(Order.desc(actSearchBean.getSortBy()));
			} else {
				crit.addOrder(Order.asc(actSearchBean.getSortBy()));
			}
			selectedLogs = crit.list();
			actSearchBean.setPaginatedResultList(selectedLogs);
			LOGGER.info("Total activity count returned is " + selectedLogs.size());
		}

		LOGGER.info("last call to LogEntryDAOImpl.getActivity() End");
		return actSearchBean;
	}

	@SuppressWarnings("unchecked")
	private Criteria getAccessPointActivityCreteria(InternalSearchBean search) {
		Criteria criteria = getCurrentSession().createCriteria(LogEntry.class).createAlias("cardholder", "cardholder",
				1);
		// A null search list adds no origin filter, so all origins match.
		if (null != search.getSearchList()) {
			criteria.add(Restrictions.in("origin.originId", search.getSearchList()));

		}

		if (search.getAuditEventList() != null && !search.getAuditEventList().isEmpty()) {
			criteria.add(Restrictions.in("code", search.getAuditEventList()));
		}
		// The date range applies only when both dates are present; if either is missing, time is
		// unrestricted.
		if (search.getStartDate() != null && search.getEndDate() != null) {
			Calendar startCal = GregorianCalendar.getInstance();
			startCal.setTime(search.getStartDate());
			Calendar endCal = GregorianCalendar.getInstance();
			endCal.setTime(search.getEndDate());
			criteria.add(Restrictions.ge("timeStamp", startCal));
			criteria.add(Restrictions.lt("timeStamp", endCal));
		}
		return criteria;
	}

	@SuppressWarnings("unchecked")
	private Criteria getCredentialHolderActivityCreteria(InternalSearchBean search) {
		// Unlike the origin criteria, no cardholder alias is created; entries are matched on
		// userId against the search list.
		Criteria criteria = getCurrentSession().createCriteria(LogEntry.class);
		if (search.getSearchList() != null) {
			criteria.add(Restrictions.in("userId", search.getSearchList()));
		}

		if (search.getAuditEventList() != null && !search.getAuditEventList().isEmpty()) {
			criteria.add(Restrictions.in("code", search.getAuditEventList()));
		}
		if (search.getStartDate() != null && search.getEndDate() != null) {
			Calendar startCal = GregorianCalendar.getInstance();
			startCal.setTime(search.getStartDate());
			Calendar endCal = GregorianCalendar.getInstance();
			endCal.setTime(search.getEndDate());
			criteria.add(Restrictions.ge("timeStamp", startCal));
			criteria.add(Restrictions.lt("timeStamp", endCal));
		}

		return criteria;
	}

	@Override
	public void setConfigProperty(String key, Object value) {
		// Native SQL on the config parameter table; a key with no row updates nothing, and no row
		// is inserted.
		String hql = "UPDATE assaabloy_core_config_paramater set dsr_value = :value WHERE dsr_key = :key";
		Query query = getCurrentSession().createSQLQuery(hql);

		query.setParameter("value", value);
		query.setParameter("key", key);
		query.executeUpdate();
	}

	@Override
	public Object getConfigProperty(String key) {

		// Returns the first value for the key; if the key has no row, the current time in epoch
		// milliseconds is returned as a string instead of null.
		String hql = "SELECT conf.dsr_value FROM assaabloy_core_config_paramater conf WHERE conf.dsr_key = :key";
		Query query = getCurrentSession().createSQLQuery(hql);
		query.setParameter("key", key);
		List <Object> value = query.list();
		if (value != null && !value.isEmpty()) {
			return value.get(0);
		}
		return Long.toString(System.currentTimeMillis());
	}

	@Override
	public List <BatteryDto> getBatteryLogs(String ap, int max, String orderBy,
                                            GregorianCalendar batteryRepalcedTimeStamp) {
		// Only a fixed sort direction may be put into the SQL text
		orderBy = "desc".equalsIgnoreCase(orderBy) ? "desc" : "asc";
		// orderBy has already been reduced to asc or desc and max is an int, so only these fixed
		// forms are concatenated into the SQL; the lock id and replacement timestamp are bound
		// parameters.
		String hql;
		// Without a replacement timestamp, all battery rows of the lock are considered; with one,
		// only rows at or after it.
		if (batteryRepalcedTimeStamp == null) {
			hql = "SELECT b.dsr_lock_id ,b.dsr_log_timestamp,b.dsr_voltage FROM assaabloy_core_accesspoint_batterylevel b WHERE b.dsr_lock_id = :dsr_lock_id order by dsr_log_timestamp "
					+ orderBy + " limit " + max;
		} else {
			hql = "SELECT b.dsr_lock_id ,b.dsr_log_timestamp,b.dsr_voltage FROM assaabloy_core_accesspoint_batterylevel b WHERE b.dsr_lock_id = :dsr_lock_id  and b.dsr_log_timestamp >=:batteryRepalcedTimeStamp order by dsr_log_timestamp "
					+ orderBy + " limit " + max;
		}
		// aliasToBean maps each returned column by its name onto a BatteryDto property, so the
		// selected column names must match the DTO's properties.
		Query query = getCurrentSession().createSQLQuery(hql).setResultTransformer(Transformers.aliasToBean(BatteryDto.class));

		query.setParameter("dsr_lock_id", ap);
		if (batteryRepalcedTimeStamp != null) {
			query.setParameter("batteryRepalcedTimeStamp", batteryRepalcedTimeStamp);
		}
		return query.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public BatteryInternalSearchBean getBatteryBySearchContext(BatteryInternalSearchBean batterySearchContext) {
		LOGGER.info("last call to LogEntryDAOImpl.getBatteryBySearchContext() Start");
		List <Battery> selectedLogs = null;
		Query query = null;
		// Rows qualify if the access point's door type id equals this fixed id or the 15th
		// character of its serial number is B.
		String batteryPoweredId = "10DB8041-403D-45AA-BD6E-ADD3CC9DE58A";
		// A null search context skips all queries and is returned as null.
		if (batterySearchContext != null) {
			LOGGER.info("last call to LogEntryDAOImpl.getBatteryBySearchContext() Start");
			List <String> serialnumberList = batterySearchContext.getSearchList();
			Date startDate = batterySearchContext.getStartDate();
			Date endDate = batterySearchContext.getEndDate();
			// The requested sort field becomes a column name: for example voltage becomes
			// dsr_voltage, null becomes dsr_log_timestamp, and lock-id becomes dsr_lockid once
			// non-word characters are stripped.
			String sortBy = batterySearchContext.getSortBy();
			String sortorder = batterySearchContext.getSortOrder();
			// Column and direction go into the SQL text, so only identifier characters and asc/desc are kept
			// (without a sort field the rows are sorted by time, as in the log search)
			sortBy = ("dsr_" + (sortBy == null ? "log_timestamp" : sortBy)).replaceAll("\\W", "");
			sortorder = "desc".equalsIgnoreCase(sortorder) ? "desc" : "asc";
			Criteria crit = null;
			int totalNoOfRecords = 0;
			if (batterySearchContext != null) {
				// The two query forms differ only in the serial-number IN filter; when
				// isAllBatteryEndPointSelected is true, the form without it is used and the search
				// list is ignored.
				String selectAllQuery="select DISTINCT   dsr_voltage,dsr_log_timestamp,dsr_lock_id,dsr_serialnumber from assaabloy_core_accesspoint_batterylevel as a inner JOIN assaabloy_core_accesspoint b on a.dsr_lock_id=b.dsr_id\twhere dsr_log_timestamp>= :startDate  and dsr_log_timestamp<:endDate and (dsr_doortypeid=:batteryPoweredId or substring(dsr_serialnumber from 15 for 1) = 'B') order by "+sortBy+" "+sortorder;

				String selectUsingSerialNumberList ="select DISTINCT   dsr_voltage,dsr_log_timestamp,dsr_lock_id,dsr_serialnumber from assaabloy_core_accesspoint_batterylevel as a inner JOIN assaabloy_core_accesspoint b on a.dsr_lock_id=b.dsr_id\twhere dsr_serialnumber in (:serialnumberList) and dsr_log_timestamp>= :startDate  and dsr_log_timestamp<:endDate and (dsr_doortypeid=:batteryPoweredId or substring(dsr_serialnumber from 15 for 1) = 'B') order by "+sortBy+" "+sortorder;
				if(batterySearchContext.isAllBatteryEndPointSelected()) {
					query = getCurrentSession().createSQLQuery(selectAllQuery);
				}
				else {
					query = getCurrentSession().createSQLQuery(selectUsingSerialNumberList);
					query.setParameterList("serialnumberList", serialnumberList);
				}
				query.setParameter("startDate", startDate);
				query.setParameter("endDate", endDate);
				query.setParameter("batteryPoweredId", batteryPoweredId);
				SimpleResultTransformer transformer = new SimpleResultTransformer();
				query.setResultTransformer(transformer);
				// This pass selects every matching row without offset or limit, and the size of
				// that list becomes the total record count stored on the bean.
				query.list();
				totalNoOfRecords = query.list().size();
				LOGGER.info("total Battery event count " + totalNoOfRecords);
				batterySearchContext.setTotalRecordsCount(totalNoOfRecords);
			}
			LOGGER.info("set Page Paramaeter before fetching list from DB");
			// With a page size, the page query uses both offset and limit; with a maxResult of 0,
			// only the offset is applied and the select leaves out dsr_serialnumber.
			if (batterySearchContext.getMaxResult() != 0) {
				String selectAllQuery="select DISTINCT   dsr_voltage,dsr_log_timestamp,dsr_lock_id,dsr_serialnumber from assaabloy_core_accesspoint_batterylevel as a inner JOIN assaabloy_core_accesspoint b on a.dsr_lock_id=b.dsr_id\twhere dsr_log_timestamp>= :startDate  and dsr_log_timestamp<:endDate and (dsr_doortypeid=:batteryPoweredId or substring(dsr_serialnumber from 15 for 1) = 'B') order by "+sortBy+" "+sortorder;
				String selectUsingSerialNumberList ="select DISTINCT   dsr_voltage,dsr_log_timestamp,dsr_lock_id,dsr_serialnumber from assaabloy_core_accesspoint_batterylevel as a inner JOIN assaabloy_core_accesspoint b on a.dsr_lock_id=b.dsr_id\twhere dsr_serialnumber in (:serialnumberList) and dsr_log_timestamp>= :startDate  and dsr_log_timestamp<:endDate and (dsr_doortypeid=:batteryPoweredId or substring(dsr_serialnumber from 15 for 1) = 'B') order by "+sortBy+" "+sortorder;
				if(batterySearchContext.isAllBatteryEndPointSelected()) {
					query = getCurrentSession().createSQLQuery(selectAllQuery)
							.setFirstResult(batterySearchContext.getOffset())
							.setMaxResults(batterySearchContext.getMaxResult());

				}else {
					query = getCurrentSession().createSQLQuery(selectUsingSerialNumberList)
							.setFirstResult(batterySearchContext.getOffset())
							.setMaxResults(batterySearchContext.getMaxResult());

					query.setParameterList("serialnumberList", serialnumberList);
				}

			} else {
				String selectAllQuery="select DISTINCT   dsr_voltage,dsr_log_timestamp,dsr_lock_id from assaabloy_core_accesspoint_batterylevel as a inner JOIN assaabloy_core_accesspoint b on a.dsr_lock_id=b.dsr_id\twhere dsr_log_timestamp>= :startDate  and dsr_log_timestamp<:endDate and (dsr_doortypeid=:batteryPoweredId or substring(dsr_serialnumber from 15 for 1) = 'B') order by "+sortBy+" "+sortorder;
				String selectUsingSerialNumberList ="select DISTINCT   dsr_voltage,dsr_log_timestamp,dsr_lock_id from assaabloy_core_accesspoint_batterylevel as a inner JOIN assaabloy_core_accesspoint b on a.dsr_lock_id=b.dsr_id\twhere dsr_serialnumber in (:serialnumberList) and dsr_log_timestamp>= :startDate  and dsr_log_timestamp<:endDate and (dsr_doortypeid=:batteryPoweredId or substring(dsr_serialnumber from 15 for 1) = 'B') order by "+sortBy+" "+sortorder;
				if(batterySearchContext.isAllBatteryEndPointSelected()) {
					query = getCurrentSession().createSQLQuery(selectAllQuery)
							.setFirstResult(batterySearchContext.getOffset());

				}else {
					query = getCurrentSession().createSQLQuery(selectUsingSerialNumberList)
							.setFirstResult(batterySearchContext.getOffset());
					query.setParameterList("serialnumberList", serialnumberList);
				}
			}
			// Parameters are bound on the newly created page query, because the counting query's
			// bindings do not carry over to it.
			if(!batterySearchContext.isAllBatteryEndPointSelected()) {
				query.setParameterList("serialnumberList", serialnumberList);
			}
			query.setParameter("startDate", startDate);
			query.setParameter("endDate", endDate);
			query.setParameter("batteryPoweredId", batteryPoweredId);
			SimpleResultTransformer transformer = new SimpleResultTransformer();
			query.setResultTransformer(transformer);
			// Results pass through SimpleResultTransformer and are stored as the bean's page.
			List <Battery> selectedLog = query.list();
			batterySearchContext.setPaginatedResultList(selectedLog);
			LOGGER.info("Total Battery event returned is " + selectedLog.size());
		}

		LOGGER.info("last call to LogEntryDAOImpl.getBatteryBySearchContext() End");
		return batterySearchContext;
	}

	@Override
	public Date getLastSavedDate(String accessPointid) {
		Session session = getCurrentSession();
		LOGGER.info("For door id {} fetching getLastSavedDate",accessPointid);
		// Looks for the newest entry of the door that is not in the AUDIT family and whose origin
		// type is not DSR; its timestamp is returned as a Date, or null when no such entry exists.
		Criteria criteria = session.createCriteria(LogEntry.class);
		criteria.add(Restrictions.ne("family", LogFamily.AUDIT));
		criteria.add(Restrictions.eq("origin.originId", accessPointid));
		criteria.add(Restrictions.ne("origin.logOriginType", LogOriginType.DSR));
		criteria.addOrder(Order.desc("timeStamp"));
		criteria.setMaxResults(1);
		if (!criteria.list().isEmpty()) {
			LogEntry le = (LogEntry) criteria.list().get(0);
			LOGGER.info("For door id {} returning timestamp as {}",accessPointid, le.getTimeStamp().getTime());
			return le.getTimeStamp().getTime();
		}
		LOGGER.info("For door id {} returning timestamp as null",accessPointid);
		return null;
	}

	@Override
	public List <Object[]> getEmailConfiguration() {
		Session session = getCurrentSession();
		// Rows come back raw in the select's column order, so index 0 is email_from and index 7 is
		// email_authorization.
		String hql = "select email_from,email_cc,email_to,password,email_host,email_port,email_connection,email_authorization from assaabloy_core_email_configuration";

		SQLQuery emailQuery = session.createSQLQuery(hql);

		return (List <Object[]>) emailQuery.list();

	}

	@Override
	public void markLogAsUnRead(LogEntry log) {
		// Pauses 100 ms before the update; on interrupt the stack trace is printed and the update
		// still runs.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Matches on tempPrimaryKey rather than logId and sets the read flag back to false on
		// every entry with that key.
		Query q = getCurrentSession()
				.createQuery("update LogEntry set read = :readBit  where tempPrimaryKey = :tempPrimaryKey");
		q.setParameter("readBit", Boolean.valueOf(false));
		q.setParameter("tempPrimaryKey", log.getTempPrimaryKey());
		q.executeUpdate();

	}

	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	public GregorianCalendar getLatestBatteryTimestampForBatteryReplaced(String accessPointId) {
		// max over the matching timestamps; when the origin has no BATTERY_REPLACED entry, the
		// single result row holds null, so null is returned.
		Query q = getCurrentSession().createQuery("select max(timeStamp)  from LogEntry where code='BATTERY_REPLACED' and origin.originId =:accessPointId");
		q.setParameter("accessPointId", accessPointId);
		if (!q.list().isEmpty()) {
			GregorianCalendar value = (GregorianCalendar) q.list().get(0);
			return value ;
		}
		return null;
	}

	@Override
	public List <Object[]> getBatteryParameter(List<String> parameterList) {
		// Returns [value, key] pairs for every requested key that has a row; keys with no row are
		// simply absent, and rows come in database order.
		String hql = "SELECT conf.dsr_value,conf.dsr_key FROM assaabloy_core_config_paramater conf  WHERE conf.dsr_key in (:key)";
		Query query = getCurrentSession().createSQLQuery(hql);
		query.setParameterList("key", parameterList);

		List <Object[]> value = query.list();
		return value;
	}

	@Override
	public List<Long> fetchBatteryReplacementEventRetentionLogId() {
		try {
			// ROW_NUMBER, partitioned by origin and ordered by timestamp newest first, marks each
			// origin's latest read BATTERY_REPLACED entry as rn = 1, so one log id per such origin
			// comes back as a Long; the list fits the retention parameter of deleteLogEntries.
			Query q = getCurrentSession().createSQLQuery("SELECT dsr_logid " +
					"FROM (" +
					"    SELECT dsr_logid,dsr_originid,dsr_timestamp," +
					"           ROW_NUMBER() OVER (PARTITION BY dsr_originid ORDER BY dsr_timestamp DESC) AS rn" +
					"    FROM assaabloy_core_logentry" +
					"    WHERE dsr_code = 'BATTERY_REPLACED' and dsr_readbit= true" +
					") AS subquery " +
					"WHERE rn = 1").addScalar("dsr_logid", LongType.INSTANCE);

			final List<Long> output = q.list();

			return output;
		}
		catch (final Exception e) {
			// Any failure is logged and an empty list is returned, so callers get no retained ids
			// rather than an exception.
			LOGGER.error("Error while fetching Battery Replacement Event", e);
		}
		return Collections.emptyList();
	}

}
