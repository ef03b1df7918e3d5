package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.ControllerAgent;

import java.util.List;

/**
 * Puts a door's provisioning data (users, schedules, authorizations, access-point modes) into its
 * lock. The downloads themselves are not written yet: each call is refused.
 */
public class ControllerAgentImpl implements ControllerAgent {

	private final SargentDoorAgent sargentDoorAgent;
	private final UserService userService;
	private final TimeZoneService timeZoneService;

	public ControllerAgentImpl(SargentDoorAgent sargentDoorAgent, UserService userService, TimeZoneService timeZoneService) {
		this.sargentDoorAgent = sargentDoorAgent;
		this.userService = userService;
		this.timeZoneService = timeZoneService;
	}

	@Override
	public void addUser(User user) throws UnsupportedOperationException, DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void addUsers(List<UserDto> usersListDto) {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void removeUser(String userId) throws UnsupportedOperationException, DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void modifyUser(User user) throws UnsupportedOperationException, DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void addSchedule(Schedule schedule) throws DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void modifySchedule(Schedule schedule) throws DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void removeSchedule(String scheduleId) throws DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void addAuthorization(AuthorizationDto authorization) throws DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void modifyAuthorization(AuthorizationDto authorization) throws DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void removeAuthorization(String authorizationId) throws DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void clearDoorProvisioningData(boolean needFullNVRAMReset) throws UnsupportedOperationException, DoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void addAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO) throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void modifyAccessPointMode(AccessPointModeDto modifiedAccessPointMode, boolean isValidFirmwareForTimeZoneAMO) throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void removeAccessPointMode(String accessPointModeId) throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		throw new UnsupportedOperationException("Provisioning " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}
}
