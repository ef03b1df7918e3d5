/*
 * Declares the calls that set and read a lock's state while it runs: rest state, daylight saving,
 * clock, attributes, endpoint and AES radio keys, lock and system configuration, firmware-tamper
 * reset, an integrity check against a map of system configs, and the session. DoorAgent declares
 * methods with the same names and parameters without extending this interface. Every method but
 * killSession and performIntegrityCheck lists AccessPointIsBusyException, so callers of the rest
 * must be ready for a busy lock.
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
import com.assaabloy.stg.commons.collections.Pair;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A lock's clock, state, configuration, keys and session.
 */
public interface DoorRuntimeConfiguration {

	void setDoorRestState(DoorRestState doorState) throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;

	void setDayLightSavingConfiguration() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;

	void setDateTime(Date date) throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;

	Date getDateTime() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;

	Map<AccessPointAttribute, String> readAccessPointAttributes(List<AccessPointAttribute> attributes)
	        throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;

	/**
	 * newParam and prvsParam share the EndpointParam type, so swapping them still compiles; the
	 * flag sits between them.
	 */
	void applyAESOnRadio(EndpointParam newParam, boolean isAesEnabled, EndpointParam prvsParam)
	        throws AccessPointIsBusyException, UnsupportedOperationException, KeyChangeFailureException;

	void updateEndpointParams(EndpointParam newParam)
	        throws UnsupportedOperationException, DoorCommunicationException, KeyChangeFailureException, AccessPointIsBusyException;

	void resetEndpointParams(EndpointParam endpointParam) throws UnsupportedOperationException, KeyChangeFailureException, AccessPointIsBusyException;

	void reset() throws UnsupportedOperationException, AccessPointIsBusyException;

	/**
	 * The only method here that declares no exception.
	 */
	void killSession();

	void setLockConfiguration(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings) throws UnsupportedOperationException, AccessPointIsBusyException;

	void resetFirmwareTampered(ResetFirmwareTemperedDto resetFirmwareTemperedDto) throws UnsupportedOperationException, AccessPointIsBusyException;

	/**
	 * Besides killSession, the only method here declaring neither DoorCommunicationException nor
	 * UnsupportedOperationException; its Integer-keyed map is named systemLimitsMap here and
	 * systemInfoRecord in DoorAgent.
	 */
	void performIntegrityCheck(Map<Integer, AccessPointSystemConfig> systemLimitsMap) throws IntegrityCheckFailureException, DoorMaxLimitMisMatchException;

	void setSystemConfiguration(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings) throws UnsupportedOperationException, AccessPointIsBusyException;

	Map<Integer, Pair<String, String>> readAccessPointInfo() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;
}
