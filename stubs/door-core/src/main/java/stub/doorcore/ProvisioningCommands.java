/*
 * Part of the door-core stand-in (the host program that loads door modules, not in the tree): its
 * typed commands that hand a door its users, schedules, authorizations and access-point modes, as
 * the core does, through the door agent's ControllerAgent jobs.
 */
package stub.doorcore;

import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleInterval;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the provisioning commands' words into the core's users, schedules, authorizations and
 * modes, and runs them on a door's agent.
 */
final class ProvisioningCommands {

	static final String HELP = String.join("\n",
	        "adduser DOOR USER CREDENTIAL [CREDENTIAL]  add a user; CREDENTIAL is FORMAT:VALUE[:FACILITY] (FORMAT as in CredentialFormat)",
	        "addusers DOOR USER=CREDENTIAL[,CREDENTIAL]...  add users in a batch",
	        "moduser DOOR USER CREDENTIAL [CREDENTIAL]  change a user's credentials",
	        "deluser DOOR USER                  remove a user",
	        "schedule DOOR SCHEDULE DAYS HH:MM-HH:MM... [holidays MM-DD,...]  add a schedule (DAYS like MON-FRI or SAT,SUN)",
	        "modschedule DOOR SCHEDULE DAYS HH:MM-HH:MM... [holidays MM-DD,...]  change a schedule",
	        "delschedule DOOR SCHEDULE          remove a schedule",
	        "auth DOOR AUTHORIZATION SCHEDULE USER...  add an authorization",
	        "modauth DOOR AUTHORIZATION SCHEDULE USER...  change an authorization",
	        "delauth DOOR AUTHORIZATION         remove an authorization",
	        "mode DOOR MODE SCHEDULE | modmode DOOR MODE SCHEDULE | delmode DOOR MODE  access-point modes (passage while the schedule runs)",
	        "clearprovisioning DOOR [full]      clear the door's users, schedules, authorizations and modes (full: the lock's logs too)");

	static final Set<String> COMMANDS = Set.of("adduser", "addusers", "moduser", "deluser", "schedule", "modschedule", "delschedule", "auth", "modauth",
	        "delauth", "mode", "modmode", "delmode", "clearprovisioning");

	private ProvisioningCommands() {
	}

	/**
	 * Runs the command on the door's agent and says what was done.
	 *
	 * @param firmwareVersion the door's firmware version, which tells whether its lock switches
	 *        access-point modes by time zone
	 */
	static String execute(DoorAgent agent, String firmwareVersion, String command, List<String> words) {
		String id = words.isEmpty() ? null : words.get(0);
		switch (command) {
		case "adduser":
			agent.addUser(user(id, words.subList(1, words.size())));
			return "user " + id + " added";
		case "addusers":
			List<UserDto> users = new ArrayList<>();
			for (String word : words) {
				String[] userCredentials = word.split("=", 2);
				users.add(new UserDto(user(userCredentials[0], List.of(userCredentials[1].split(",")))));
			}
			agent.addUsers(users);
			return users.size() + " users added";
		case "moduser":
			agent.modifyUser(user(id, words.subList(1, words.size())));
			return "user " + id + " changed";
		case "deluser":
			agent.removeUser(id);
			return "user " + id + " removed";
		case "schedule":
			agent.addSchedule(schedule(id, words.subList(1, words.size())));
			return "schedule " + id + " added";
		case "modschedule":
			agent.modifySchedule(schedule(id, words.subList(1, words.size())));
			return "schedule " + id + " changed";
		case "delschedule":
			agent.removeSchedule(id);
			return "schedule " + id + " removed";
		case "auth":
			agent.addAuthorization(authorization(id, words.get(1), words.subList(2, words.size())));
			return "authorization " + id + " added";
		case "modauth":
			agent.modifyAuthorization(authorization(id, words.get(1), words.subList(2, words.size())));
			return "authorization " + id + " changed";
		case "delauth":
			agent.removeAuthorization(id);
			return "authorization " + id + " removed";
		case "mode":
			agent.addAccessPointMode(accessPointMode(id, words.get(1)), isValidFirmwareForTimeZoneAMO(firmwareVersion));
			return "access-point mode " + id + " added";
		case "modmode":
			agent.modifyAccessPointMode(accessPointMode(id, words.get(1)), isValidFirmwareForTimeZoneAMO(firmwareVersion));
			return "access-point mode " + id + " changed";
		case "delmode":
			agent.removeAccessPointMode(id);
			return "access-point mode " + id + " removed";
		default:
			boolean full = words.contains("full");
			agent.clearDoorProvisioningData(full);
			return "provisioning data cleared" + (full ? ", lock logs too" : "");
		}
	}

	private static User user(String id, List<String> credentials) {
		User user = new User(id);
		for (String text : credentials) {
			String[] parts = text.split(":");
			Credential credential = new Credential();
			credential.setFormat(CredentialFormat.valueOf(parts[0].toUpperCase()));
			CredentialValue value = new CredentialValue();
			value.setStringValue(parts[1]);
			credential.setValue(value);
			credential.setFacilityCode(parts.length > 2 ? Integer.valueOf(parts[2]) : null);
			credential.setOrdinal(user.getCredentials().size());
			user.addCredential(credential);
		}
		return user;
	}

	private static Schedule schedule(String id, List<String> words) {
		Schedule schedule = new Schedule(id);
		for (int i = 0; i + 1 < words.size(); i += 2) {
			if ("holidays".equals(words.get(i))) {
				for (String day : words.get(i + 1).split(",")) {
					schedule.getHolidays().add(MonthDay.parse("--" + day));
				}
			} else {
				String[] times = words.get(i + 1).split("-");
				schedule.getIntervals().add(new ScheduleInterval(days(words.get(i)), LocalTime.parse(times[0]), LocalTime.parse(times[1])));
			}
		}
		return schedule;
	}

	/**
	 * Days as MON-FRI, SAT,SUN or MON,WED-THU.
	 */
	private static Set<DayOfWeek> days(String text) {
		Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
		for (String part : text.toUpperCase().split(",")) {
			String[] range = part.split("-");
			DayOfWeek day = day(range[0]);
			days.add(day);
			while (day != day(range[range.length - 1])) {
				day = day.plus(1);
				days.add(day);
			}
		}
		return days;
	}

	private static DayOfWeek day(String prefix) {
		for (DayOfWeek day : DayOfWeek.values()) {
			if (day.name().startsWith(prefix)) {
				return day;
			}
		}
		throw new IllegalArgumentException("no day " + prefix);
	}

	private static AuthorizationDto authorization(String id, String scheduleId, List<String> userIds) {
		AuthorizationDto authorization = new AuthorizationDto(id);
		authorization.setScheduleId(scheduleId);
		authorization.setAuthorizedUserIds(new HashSet<>(userIds));
		return authorization;
	}

	private static AccessPointModeDto accessPointMode(String id, String scheduleId) {
		AccessPointModeDto accessPointMode = new AccessPointModeDto(id);
		accessPointMode.setScheduleId(scheduleId);
		return accessPointMode;
	}

	private static boolean isValidFirmwareForTimeZoneAMO(String firmwareVersion) {
		try {
			return firmwareVersion != null && FIRMWARE.isValidFirmwareForTimeZoneAMO(firmwareVersion);
		} catch (FirmwareException e) {
			return false;
		}
	}
}
