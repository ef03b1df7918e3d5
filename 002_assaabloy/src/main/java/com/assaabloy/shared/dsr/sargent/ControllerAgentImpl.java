package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DuplicateIdentityException;
import com.assaabloy.shared.dsr.exception.EntityException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.ControllerAgent;
import com.assaabloy.shared.dsr.sargent.model.AccessPointMode;
import com.assaabloy.shared.dsr.sargent.model.Authorization;
import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.model.CustomMagReaderFlag;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandClearNvram;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDefineCalendar;
import com.assaabloy.shared.dsr.sargent.r3.generated.NvramClearOptions;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Puts a door's provisioning data (users, schedules with their holiday calendars, authorizations,
 * access-point modes) into its lock. Each change is checked, sent to the lock command by command,
 * each answered before the next, and kept in the module's store.
 * <p>
 * A user takes a position (two when a magnetic-stripe card is also written as a CS card, per
 * dsr.custom.magnetic.reader.value) and is stored pending until the lock has it. A schedule becomes
 * one time zone per interval, at positions the time zone optimizer finds, and a calendar of its
 * holidays. A user may pass in the time zones of the schedules of its authorizations, so a change
 * of an authorization or a schedule sends its users again. An access-point mode keeps the door in
 * passage through copies of its schedule's time zones in passage mode.
 */
public class ControllerAgentImpl implements ControllerAgent {

	private static final Logger LOGGER = LogManager.getLogger(ControllerAgentImpl.class);

	private final SargentDoorAgent sargentDoorAgent;
	private final UserService userService;
	private final TimeZoneService timeZoneService;

	public ControllerAgentImpl(SargentDoorAgent sargentDoorAgent, UserService userService, TimeZoneService timeZoneService) {
		this.sargentDoorAgent = sargentDoorAgent;
		this.userService = userService;
		this.timeZoneService = timeZoneService;
	}

	// ---------------------------------------------------------------- users

	@Override
	public void addUser(User user) throws UnsupportedOperationException, DoorCommunicationException {
		sargentDoorAgent.getValidator().validateUser(user);
		if (repository().hasUser(door(), user.getId())) {
			throw new DuplicateIdentityException(user.getId(), EntityType.USER);
		}
		CustomMagReaderFlag flag = userService.getMagneticReaderValue();
		try {
			if (flag != CustomMagReaderFlag.MAG && isMagneticTrack2(user)) {
				userService.handleCustomRequestToAddUser(flag, door(), user, sargentDoorAgent.getSerialNumber());
			} else {
				userService.addUser(user, door(), sargentDoorAgent.getSerialNumber());
			}
			sendPendingUsers(Collections.singleton(user.getId()));
		} catch (RuntimeException e) {
			deletePendingUsers();
			throw e;
		}
	}

	@Override
	public void addUsers(List<UserDto> usersListDto) {
		Set<String> userIds = new HashSet<String>();
		for (UserDto userDto : usersListDto) {
			sargentDoorAgent.getValidator().validateUser(userDto.getUser());
			userIds.add(userDto.getUser().getId());
		}
		try {
			userService.addUsers(usersListDto, door(), sargentDoorAgent.getSerialNumber());
			sendPendingUsers(userIds);
		} catch (RuntimeException e) {
			deletePendingUsers();
			throw e;
		}
	}

	/**
	 * Every entry of the user leaves the lock and the store.
	 */
	@Override
	public void removeUser(String userId) throws UnsupportedOperationException, DoorCommunicationException {
		for (SargentUser sargentUser : repository().getUsersById(door(), userId)) {
			send(commands().deleteUserCommand(sargentUser.getPosition()));
			repository().deleteUser(door(), sargentUser.getPosition());
		}
		repository().deleteUseCount(userId, door());
	}

	/**
	 * A user with one entry that stays one entry is changed in place; otherwise (its magnetic card
	 * written twice, before or after the change) its entries are replaced.
	 */
	@Override
	public void modifyUser(User user) throws UnsupportedOperationException, DoorCommunicationException {
		sargentDoorAgent.getValidator().validateUser(user);
		List<SargentUser> entries = repository().getUsersById(door(), user.getId());
		if (entries.size() == 1 && (userService.getMagneticReaderValue() == CustomMagReaderFlag.MAG || !isMagneticTrack2(user))) {
			SargentUser sargentUser = entries.get(0);
			userService.setUserCredentials(sargentUser, user);
			send(commands().modifyUserCommand(sargentUser));
			repository().updateUser(sargentUser);
		} else {
			removeUser(user.getId());
			addUser(user);
		}
	}

	private static boolean isMagneticTrack2(User user) {
		return user.getCredentials().get(0).getFormat() == CredentialFormat.MAGNETIC_TRACK_2;
	}

	/**
	 * Sends the users' entries that the lock does not have yet; each is synchronized once the lock
	 * has it.
	 */
	private void sendPendingUsers(Collection<String> userIds) {
		for (SargentUser sargentUser : repository().getUsers(door(), new HashSet<String>(userIds))) {
			if (sargentUser.getStatus() == SargentUserStatus.PENDING) {
				send(commands().addUserCommand(sargentUser));
				repository().updateSargentUserSyncStatus(door(), sargentUser.getPosition(), SargentUserStatus.SYNCHRONIZED);
			}
		}
	}

	/**
	 * Sends the users' synchronized entries again, with the time zones they may pass in now.
	 */
	private void sendUsers(Collection<String> userIds) {
		for (SargentUser sargentUser : repository().getUsers(door(), new HashSet<String>(userIds))) {
			if (sargentUser.getStatus() == SargentUserStatus.SYNCHRONIZED) {
				send(commands().modifyUserCommand(sargentUser));
			}
		}
	}

	/**
	 * Entries that did not reach the lock give their positions back.
	 */
	private void deletePendingUsers() {
		LOGGER.warn("Door {}: users not sent to the lock are dropped", door());
		userService.deletePendingUsers(door(), SargentUserStatus.PENDING.name());
	}

	// ---------------------------------------------------------------- schedules

	@Override
	public void addSchedule(Schedule schedule) throws DoorCommunicationException {
		sargentDoorAgent.getValidator().validateSchedule(schedule);
		if (!repository().getTimeZonesForScheduleAndDoor(schedule.getId(), door()).isEmpty()) {
			throw new DuplicateIdentityException(schedule.getId(), EntityType.SCHEDULE);
		}
		writeSchedule(schedule);
	}

	/**
	 * The schedule's time zones and calendar are replaced, in both modes, and its users get the new
	 * time zones.
	 */
	@Override
	public void modifySchedule(Schedule schedule) throws DoorCommunicationException {
		sargentDoorAgent.getValidator().validateSchedule(schedule);
		removeTimeZones(requireSchedule(schedule.getId()));
		writeSchedule(schedule);
		sendUsers(repository().getUsersForScheduleAndDoor(schedule.getId(), door()));
	}

	/**
	 * Only a schedule no authorization or access-point mode runs on is removed.
	 */
	@Override
	public void removeSchedule(String scheduleId) throws DoorCommunicationException {
		List<TimeZone> timeZones = requireSchedule(scheduleId);
		List<String> authorizationIds = repository().getAuthorizationIdsByScheduleAndDoor(scheduleId, door());
		if (!authorizationIds.isEmpty()) {
			throw new EntityException(EntityType.SCHEDULE, scheduleId, "The authorizations " + authorizationIds + " run on it");
		}
		if (accessPointModes().isScheduleInPassageMode(scheduleId)) {
			throw new EntityException(EntityType.SCHEDULE, scheduleId, "An access-point mode runs on it");
		}
		removeTimeZones(timeZones);
	}

	private List<TimeZone> requireSchedule(String scheduleId) {
		List<TimeZone> timeZones = repository().getTimeZonesForScheduleAndDoor(scheduleId, door());
		if (timeZones.isEmpty()) {
			throw new EntityException(EntityType.SCHEDULE, scheduleId, "The door " + door() + " has no such schedule");
		}
		return timeZones;
	}

	/**
	 * The holiday calendar first, so the time zones that name it find it; the lock forgets it
	 * again when it refuses the time zones.
	 */
	private void writeSchedule(Schedule schedule) {
		Calendar calendar = timeZoneService.getHolidayCalendar(schedule, door(), nextCalendarNumber());
		if (calendar != null) {
			send(new CommandDefineCalendar(calendar));
		}
		try {
			writeTimeZones(timeZoneService.getTimeZones(schedule, door(), calendar == null ? 0 : calendar.getCalendarNumber()));
		} catch (RuntimeException e) {
			if (calendar != null) {
				undo(new CommandDefineCalendar(calendar.getCalendarNumber()));
			}
			throw e;
		}
		if (calendar != null) {
			repository().saveCalendar(calendar);
		}
		if (accessPointModes().isScheduleInPassageMode(schedule.getId())) {
			writeTimeZones(accessPointModes().getPassageCopies(schedule.getId()));
		}
	}

	private int nextCalendarNumber() {
		Set<Integer> numbers = new HashSet<Integer>();
		for (Calendar calendar : repository().getCalendarsForDoor(door())) {
			numbers.add(calendar.getCalendarNumber());
		}
		int number = 1;
		while (numbers.contains(number)) {
			number++;
		}
		return number;
	}

	/**
	 * Each time zone takes the position the optimizer finds; only a position the lock does not
	 * hold yet is sent. They are stored once the lock has them all; when it refuses one, it forgets
	 * those it took.
	 */
	private void writeTimeZones(List<TimeZone> timeZones) {
		Set<Integer> held = heldPositions(repository().getTimeZonesForDoor(door()));
		List<Integer> sent = new ArrayList<Integer>();
		try {
			for (TimeZone timeZone : timeZones) {
				timeZone.setPosition(sargentDoorAgent.getTimeZoneOptimizer().getTimezonePosition(timeZone));
				if (held.add(timeZone.getPosition())) {
					send(commands().timeZoneCommand(timeZone));
					sent.add(timeZone.getPosition());
				}
			}
		} catch (RuntimeException e) {
			for (Integer position : sent) {
				undo(commands().clearTimeZoneCommand(position));
			}
			throw e;
		} finally {
			sargentDoorAgent.getTimeZoneOptimizer().forgetPendingPositions();
		}
		repository().saveTimeZones(timeZones);
	}

	/**
	 * The time zones leave the store; the lock clears each position and calendar no other time
	 * zone of the door holds.
	 */
	private void removeTimeZones(List<TimeZone> timeZones) {
		repository().deleteTimeZones(timeZones);
		List<TimeZone> remaining = repository().getTimeZonesForDoor(door());
		Set<Integer> held = heldPositions(remaining);
		Set<Integer> calendarsInUse = new HashSet<Integer>();
		for (TimeZone timeZone : remaining) {
			calendarsInUse.add(timeZone.getCalendarNumber());
		}
		Set<Integer> calendarsFreed = new HashSet<Integer>();
		for (TimeZone timeZone : timeZones) {
			if (!calendarsInUse.contains(timeZone.getCalendarNumber())) {
				calendarsFreed.add(timeZone.getCalendarNumber());
			}
		}
		for (Integer position : new TreeSet<Integer>(heldPositions(timeZones))) {
			if (!held.contains(position)) {
				send(commands().clearTimeZoneCommand(position));
			}
		}
		for (Calendar calendar : repository().getCalendarsForDoor(door())) {
			if (calendarsFreed.contains(calendar.getCalendarNumber())) {
				send(new CommandDefineCalendar(calendar.getCalendarNumber()));
				repository().deleteCalendar(calendar);
			}
		}
	}

	private static Set<Integer> heldPositions(List<TimeZone> timeZones) {
		Set<Integer> positions = new HashSet<Integer>();
		for (TimeZone timeZone : timeZones) {
			positions.add(timeZone.getPosition());
		}
		return positions;
	}

	// ---------------------------------------------------------------- authorizations

	@Override
	public void addAuthorization(AuthorizationDto authorization) throws DoorCommunicationException {
		sargentDoorAgent.getValidator().validateAuthorization(authorization);
		if (repository().getAuthorizationByDoorAndId(door(), authorization.getId()) != null) {
			throw new DuplicateIdentityException(authorization.getId(), EntityType.AUTHORIZATION);
		}
		requireSchedule(authorization.getScheduleId());
		Authorization sargentAuthorization = sargentDoorAgent.createSargentAuthorization(authorization);
		repository().saveAuthorization(sargentAuthorization);
		sendUsers(sargentAuthorization.getUserIds());
	}

	/**
	 * The users that join or leave, or all of them when the schedule or type changes, are sent
	 * again.
	 */
	@Override
	public void modifyAuthorization(AuthorizationDto authorization) throws DoorCommunicationException {
		sargentDoorAgent.getValidator().validateAuthorization(authorization);
		Authorization stored = requireAuthorization(authorization.getId());
		requireSchedule(authorization.getScheduleId());
		Authorization changed = sargentDoorAgent.createSargentAuthorization(authorization);
		boolean scheduleChanged = !Objects.equals(stored.getScheduleId(), changed.getScheduleId());
		boolean typeChanged = stored.getAuthorizationType() != changed.getAuthorizationType();
		Set<String> modifiedUserIds = sargentDoorAgent.getModifiedUserIds(authorization, stored, changed, scheduleChanged, typeChanged);
		stored.setScheduleId(changed.getScheduleId());
		stored.setAuthorizationType(changed.getAuthorizationType());
		stored.replaceUserIds(changed.getUserIds());
		repository().updateAuthorization(stored);
		sendUsers(modifiedUserIds);
	}

	@Override
	public void removeAuthorization(String authorizationId) throws DoorCommunicationException {
		Authorization stored = requireAuthorization(authorizationId);
		repository().deleteAuthorization(stored);
		sendUsers(stored.getUserIds());
	}

	private Authorization requireAuthorization(String authorizationId) {
		Authorization authorization = repository().getAuthorizationByDoorAndId(door(), authorizationId);
		if (authorization == null) {
			throw new EntityException(EntityType.AUTHORIZATION, authorizationId, "The door " + door() + " has no such authorization");
		}
		return authorization;
	}

	// ---------------------------------------------------------------- the door's data as a whole

	/**
	 * The lock forgets its users, time zones and calendars (and its logs too on a full reset); so
	 * does the store.
	 */
	@Override
	public void clearDoorProvisioningData(boolean needFullNVRAMReset) throws UnsupportedOperationException, DoorCommunicationException {
		List<NvramClearOptions> options = new ArrayList<NvramClearOptions>();
		options.add(NvramClearOptions.NVRAMCLEAROPTIONS_USERS);
		options.add(NvramClearOptions.NVRAMCLEAROPTIONS_TIMEZONES);
		options.add(NvramClearOptions.NVRAMCLEAROPTIONS_CALENDARS);
		if (needFullNVRAMReset) {
			options.add(NvramClearOptions.NVRAMCLEAROPTIONS_ALARMLOG);
			options.add(NvramClearOptions.NVRAMCLEAROPTIONS_EVENTLOG);
			options.add(NvramClearOptions.NVRAMCLEAROPTIONS_DECLINEDLOG);
		}
		send(new CommandClearNvram(options.toArray(new NvramClearOptions[0])));
		userService.cleanUsers(door());
		sargentDoorAgent.clearSxPxModuleDataForDoor();
		for (Calendar calendar : repository().getCalendarsForDoor(door())) {
			repository().deleteCalendar(calendar);
		}
	}

	// ---------------------------------------------------------------- access-point modes

	@Override
	public void addAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO)
	        throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		requireFirmware(isValidFirmwareForTimeZoneAMO);
		sargentDoorAgent.getValidator().validateAccessPointMode(accessPointMode);
		if (repository().getAccessPointModeByDoorAndId(door(), accessPointMode.getId()) != null) {
			throw new DuplicateIdentityException(accessPointMode.getId(), EntityType.ACCESS_POINT_MODE);
		}
		requireSchedule(accessPointMode.getScheduleId());
		boolean inPassage = accessPointModes().isScheduleInPassageMode(accessPointMode.getScheduleId());
		repository().saveAccessPointMode(accessPointModes().toAccessPointMode(accessPointMode));
		if (!inPassage) {
			writeTimeZones(accessPointModes().getPassageCopies(accessPointMode.getScheduleId()));
		}
	}

	@Override
	public void modifyAccessPointMode(AccessPointModeDto modifiedAccessPointMode, boolean isValidFirmwareForTimeZoneAMO)
	        throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		requireFirmware(isValidFirmwareForTimeZoneAMO);
		sargentDoorAgent.getValidator().validateAccessPointMode(modifiedAccessPointMode);
		AccessPointMode stored = requireAccessPointMode(modifiedAccessPointMode.getId());
		String oldScheduleId = stored.getScheduleId();
		String newScheduleId = modifiedAccessPointMode.getScheduleId();
		if (!newScheduleId.equals(oldScheduleId)) {
			requireSchedule(newScheduleId);
			boolean inPassage = accessPointModes().isScheduleInPassageMode(newScheduleId);
			stored.setScheduleId(newScheduleId);
			repository().updateAccessPointMode(stored);
			if (!accessPointModes().isScheduleInPassageMode(oldScheduleId)) {
				removeTimeZones(accessPointModes().getPassageTimeZones(oldScheduleId));
			}
			if (!inPassage) {
				writeTimeZones(accessPointModes().getPassageCopies(newScheduleId));
			}
		}
	}

	@Override
	public void removeAccessPointMode(String accessPointModeId) throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		AccessPointMode stored = requireAccessPointMode(accessPointModeId);
		repository().deleteAccessPointMode(stored);
		if (!accessPointModes().isScheduleInPassageMode(stored.getScheduleId())) {
			removeTimeZones(accessPointModes().getPassageTimeZones(stored.getScheduleId()));
		}
	}

	private void requireFirmware(boolean isValidFirmwareForTimeZoneAMO) {
		if (!isValidFirmwareForTimeZoneAMO) {
			throw new UnsupportedOperationException("The firmware of door " + door() + " does not switch access-point modes by time zone");
		}
	}

	private AccessPointMode requireAccessPointMode(String accessPointModeId) {
		AccessPointMode accessPointMode = repository().getAccessPointModeByDoorAndId(door(), accessPointModeId);
		if (accessPointMode == null) {
			throw new EntityException(EntityType.ACCESS_POINT_MODE, accessPointModeId, "The door " + door() + " has no such access-point mode");
		}
		return accessPointMode;
	}

	// ---------------------------------------------------------------- the agent's parts

	private void send(Command command) {
		sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(command);
	}

	/**
	 * Takes back a part of a download that failed; a lock that does not answer any more is left to
	 * the integrity check.
	 */
	private void undo(Command command) {
		try {
			send(command);
		} catch (RuntimeException e) {
			LOGGER.warn("Door {}: could not take back {}: {}", door(), command, e.getMessage());
		}
	}

	private String door() {
		return sargentDoorAgent.getMiddlewareDoorId();
	}

	private SargentDataModelRepository repository() {
		return sargentDoorAgent.getSargentDataModelRepository();
	}

	private UpdateUserTimeZoneCommands commands() {
		return sargentDoorAgent.getUpdateUserTimeZoneCommands();
	}

	private AccessPointModeHandler accessPointModes() {
		return sargentDoorAgent.getAccessPointModeHandler();
	}
}
