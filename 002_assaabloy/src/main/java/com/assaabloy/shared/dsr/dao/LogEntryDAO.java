/*
 * Declares the persistence operations for log entries on top of GenericDAO: queries by door, date
 * range and read state, bulk save, mark-as-read and delete, battery history and search, and a
 * small key-value config store. Only the declarations are here; markLogAsUnRead is the one method
 * with a body.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public interface LogEntryDAO extends GenericDAO<LogEntry>{

    List<LogEntry> getAllLogsForDoor(String doorId);

    List<LogEntry> getAllUnreadLogsForDoor(String doorId);

    List<LogEntry> getLogsByDateForDoor(String doorId, Date start, Date stop);

    List<LogEntry> getLogsByDate(Date start, Date stop);

    void markLogsAsRead(List<LogEntry> accessLogs);

    void saveLogs(List<LogEntry> logEntriesToAdd);

    List<LogEntry> getLogEntries(int maxCount);

    int deleteLogEntries(List<LogEntry> logEntries, List<Long> indexes);

    List<LogEntry> getAllUnreadLogs();

    /**
     * Overload of the inherited getByParams that adds a row limit.
     */
    List<LogEntry> getByParams(Map params,int maxRows) throws DAOException;

    public long getNumberOfLogEntriesToBeDeleted(long configuredRetentionTime);

    InternalSearchBean getActivity(InternalSearchBean searchBean);

    /**
     * Untyped pair of key-value accessors; getConfigProperty returns Object, so callers cast the
     * result themselves.
     */
    public void setConfigProperty(String key, Object value);
    public Object getConfigProperty(String key);

    Date getLastSavedDate(String lastSavedAccessLogs);

    List<BatteryDto> getBatteryLogs(String recentLimitDate, int count, String uuid, GregorianCalendar installationTime);

    BatteryInternalSearchBean getBatteryBySearchContext( BatteryInternalSearchBean batteryInternalSearchBean);

    List<Object[]> getEmailConfiguration();

    GregorianCalendar getLatestBatteryTimestampForBatteryReplaced(String accessPointId);

    /**
     * The default body does nothing, so an implementation that does not override it leaves the
     * entry's read state unchanged.
     */
    default void markLogAsUnRead(LogEntry log) {

    }
    List<Object[]> getBatteryParameter(List<String> batteryIds);

	int deleteCommunicationLogEntries(String installationTime);

	void markNonCommunicationLogsAsRead(String installationTime);

	List<Long> fetchBatteryReplacementEventRetentionLogId();
    
}
