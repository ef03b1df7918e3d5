/*
 * Declares how the logs in a lock are read within a date range, cleared, and saved as an NVRAM
 * image to a file path and name.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.Date;
import java.util.List;

/**
 * The logs kept in a lock.
 */
public interface DoorLogs {

	/**
	 * Both log calls list UnrecoverableDoorCommunicationException beside
	 * DoorCommunicationException; DoorAgent's copies of them do not.
	 */
	List<LogEntry> getLogs(Date startDate, Date endDate)
	        throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException, AccessPointIsBusyException;

	void clearLogs() throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException, AccessPointIsBusyException;

	void extractAndSaveNvramImageForAccessPoint(String filePath, String fileName) throws DoorTimeoutCommunicationException;
}
