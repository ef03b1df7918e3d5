/*
 * Declares what the core can ask of one online door's lock beyond the door commands and the
 * provisioning calls it inherits from DoorCommands and ControllerAgent; an instance comes from
 * DoorAgentFactory.getDoorAgent. Its own methods match the three of DoorLogs and the fifteen of
 * DoorRuntimeConfiguration by name and parameters, plus sendCallbackLaterAndKillSession, but it
 * extends neither interface and several throws clauses differ. A class implementing DoorAgent
 * together with either of them may throw from a shared method only the checked exceptions that
 * both declarations allow.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorMaxLimitMisMatchException;
import com.assaabloy.shared.dsr.exception.IntegrityCheckFailureException;
import com.assaabloy.shared.dsr.exception.KeyChangeFailureException;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.ResetFirmwareTemperedDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One online door as the core drives it: its logs, clock, configuration, keys and session, and
 * the door commands and its provisioning data.
 */
public interface DoorAgent extends DoorCommands, ControllerAgent {

	/**
	 * No AccessPointIsBusyException or UnrecoverableDoorCommunicationException is declared here,
	 * unlike DoorLogs.getLogs.
	 */
	List<LogEntry> getLogs(Date startDate, Date endDate) throws UnsupportedOperationException, DoorCommunicationException;

	void clearLogs() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;

	void extractAndSaveNvramImageForAccessPoint(String filePath, String fileName);

	/**
	 * Declares only DoorCommunicationException, while DoorRuntimeConfiguration.setDoorRestState
	 * also lists UnsupportedOperationException and AccessPointIsBusyException.
	 */
	void setDoorRestState(DoorRestState doorState) throws DoorCommunicationException;

	void setDayLightSavingConfiguration() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;

	void setDateTime(Date date) throws UnsupportedOperationException, DoorCommunicationException;

	Date getDateTime() throws DoorCommunicationException;

	Map<AccessPointAttribute, String> readAccessPointAttributes(List<AccessPointAttribute> attributes) throws UnsupportedOperationException, DoorCommunicationException;

	void updateEndpointParams(EndpointParam newParam) throws UnsupportedOperationException, DoorCommunicationException, KeyChangeFailureException;

	void resetEndpointParams(EndpointParam endpointParam) throws UnsupportedOperationException, KeyChangeFailureException, AccessPointIsBusyException;

	/**
	 * Takes two EndpointParam values, newParam and prvsParam, with the AES flag between them, in
	 * the same order as DoorRuntimeConfiguration.applyAESOnRadio.
	 */
	void applyAESOnRadio(EndpointParam newParam, boolean isAesEnabled, EndpointParam prvsParam)
	        throws AccessPointIsBusyException, UnsupportedOperationException, KeyChangeFailureException;

	void reset() throws UnsupportedOperationException, AccessPointIsBusyException;

	void killSession();

	/**
	 * Unlike killSession, this is declared only on DoorAgent, not on DoorRuntimeConfiguration.
	 */
	void sendCallbackLaterAndKillSession();

	void setLockConfiguration(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings) throws UnsupportedOperationException, AccessPointIsBusyException;

	void setSystemConfiguration(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings) throws UnsupportedOperationException, AccessPointIsBusyException;

	void resetFirmwareTampered(ResetFirmwareTemperedDto resetFirmwareTemperedDto) throws UnsupportedOperationException, AccessPointIsBusyException;

	/**
	 * Declares DoorCommunicationException, AccessPointIsBusyException and
	 * UnsupportedOperationException, none of which DoorRuntimeConfiguration.performIntegrityCheck
	 * lists.
	 */
	void performIntegrityCheck(Map<Integer, AccessPointSystemConfig> systemInfoRecord)
	        throws UnsupportedOperationException, DoorCommunicationException, IntegrityCheckFailureException, AccessPointIsBusyException, DoorMaxLimitMisMatchException;

	Map<Integer, Pair<String, String>> readAccessPointInfo() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;
}
