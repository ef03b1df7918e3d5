/*
 * Declares the operations that send provisioning data to one door: adding, changing and removing
 * users, schedules, authorizations and access-point modes, and clearing all of it. Every method
 * except addUsers declares DoorCommunicationException. The access-point-mode methods also declare
 * UnrecoverableDoorCommunicationException, and the user, clear and mode methods declare
 * UnsupportedOperationException.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.List;

/**
 * The provisioning data of one door: users, schedules, authorizations and access-point modes.
 */
public interface ControllerAgent {

	void addUser(User user) throws UnsupportedOperationException, DoorCommunicationException;

	/**
	 * This is the only method that declares no checked exception, and it takes a list of UserDto
	 * rather than User.
	 */
	void addUsers(List<UserDto> usersListDto);

	/**
	 * Removal takes only an id, while add and modify take the whole object.
	 */
	void removeUser(String userId) throws UnsupportedOperationException, DoorCommunicationException;

	void modifyUser(User user) throws UnsupportedOperationException, DoorCommunicationException;

	void addSchedule(Schedule schedule) throws DoorCommunicationException;

	void modifySchedule(Schedule schedule) throws DoorCommunicationException;

	void removeSchedule(String scheduleId) throws DoorCommunicationException;

	void addAuthorization(AuthorizationDto authorization) throws DoorCommunicationException;

	void modifyAuthorization(AuthorizationDto authorization) throws DoorCommunicationException;

	void removeAuthorization(String authorizationId) throws DoorCommunicationException;

	void clearDoorProvisioningData(boolean needFullNVRAMReset) throws UnsupportedOperationException, DoorCommunicationException;

	void addAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO)
	        throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException;

	void modifyAccessPointMode(AccessPointModeDto modifiedAccessPointMode, boolean isValidFirmwareForTimeZoneAMO)
	        throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException;

	void removeAccessPointMode(String accessPointModeId) throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException;
}
