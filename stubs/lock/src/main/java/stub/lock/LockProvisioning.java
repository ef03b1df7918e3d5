/*
 * Part of the lock stand-in (a device that cannot be had here): what an SxPx R3 lock keeps of the
 * provisioning the door module sends it (users, time zones, calendars), read from the commands
 * with the door service's own R3 classes, so its answers and later reads reflect it.
 */
package stub.lock;

import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.sargent.UpdateUserTimeZoneCommands;
import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandClearNvram;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDefineCalendar;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDefineTimeZone;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandManageUser;
import com.assaabloy.shared.dsr.sargent.r3.generated.Disposition;
import com.assaabloy.shared.dsr.sargent.r3.generated.NvramClearOptions;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;
import com.assaabloy.shared.dsr.sargent.r3.generated.UserType;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeError;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeOk;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The users, time zones and calendars of one lock. A user (CMD_MANAGEUSER) is its type, the time
 * zone positions it may pass in and up to two credentials; a time zone (CMD_DEFINETIMEZONE) is its
 * mode, days and times and a calendar of days it does not run on; a calendar (CMD_DEFINECALENDAR)
 * is a set of days. A time zone with no days, or a calendar with none, clears its place. The lock
 * refuses (BADPARAMETER) a position beyond its limits, a new user at a taken position and a change
 * to a user it does not hold.
 */
public class LockProvisioning {

	/** A user as the lock holds it. */
	public static final class LockUser {
		public final UserType type;
		public final long timeZones;
		public final String primary;
		public final String aux;

		LockUser(byte[] data) {
			type = UserType.intToEnum(data[0] & 0xFF);
			timeZones = ByteUtils.unsignedToLong(data, 1, 8);
			int[] offset = { 9 };
			primary = credential(data, offset);
			aux = credential(data, offset);
		}

		/**
		 * "FORMAT:facility:value", or null for none.
		 */
		private static String credential(byte[] data, int[] offset) {
			int format = data[offset[0]] & 0xFF;
			int facility = (int) ByteUtils.unsignedToLong(data, offset[0] + 1, 2);
			int length = data[offset[0] + 3] & 0xFF;
			String value = new String(data, offset[0] + 4, length, StandardCharsets.US_ASCII);
			offset[0] += 4 + length;
			return format == UpdateUserTimeZoneCommands.NO_CREDENTIAL ? null : CredentialFormat.values()[format] + ":" + facility + ":" + value;
		}

		/**
		 * Whether the user may pass in the time zone at the position.
		 */
		public boolean mayPassIn(int position) {
			return (timeZones >> (position - 1) & 1) != 0;
		}

		@Override
		public String toString() {
			return type + " " + primary + (aux == null ? "" : " " + aux) + " time zones " + Long.toBinaryString(timeZones);
		}
	}

	/** A time zone as the lock holds it. */
	public static final class LockTimeZone {
		public final TimeZoneMode mode;
		public final int days;
		public final String start;
		public final String end;
		public final int calendar;

		LockTimeZone(byte[] data) {
			mode = TimeZoneMode.intToEnum(data[1]);
			days = data[2];
			start = String.format("%02d:%02d", data[3], data[4]);
			end = String.format("%02d:%02d", data[5], data[6]);
			calendar = data[7] & 0xFF;
		}

		@Override
		public String toString() {
			return mode + " days " + Integer.toBinaryString(days) + " " + start + "-" + end + (calendar == 0 ? "" : " except calendar " + calendar);
		}
	}

	private final Map<Integer, LockUser> users = new TreeMap<>();
	private final Map<Integer, LockTimeZone> timeZones = new TreeMap<>();
	private final Map<Integer, Calendar> calendars = new TreeMap<>();

	/**
	 * Keeps what a provisioning command sends and answers it; forgets what a CLEARNVRAM clears,
	 * leaving its answer to the lock. Null for any other command.
	 */
	synchronized ResponseCommand answer(Command command, int userLimit, int timeZoneLimit) {
		boolean done = true;
		if (command instanceof CommandManageUser) {
			done = manageUser(((CommandManageUser) command).getUserParams().getValue(), userLimit);
		} else if (command instanceof CommandDefineTimeZone) {
			byte[] data = command.toByteArray();
			done = defineTimeZone(Arrays.copyOfRange(data, 2, data.length), timeZoneLimit);
		} else if (command instanceof CommandDefineCalendar) {
			done = defineCalendar(((CommandDefineCalendar) command).getFieldParser().getValue());
		} else {
			if (command instanceof CommandClearNvram) {
				clear(Arrays.asList(((CommandClearNvram) command).getClearOptions()));
			}
			return null;
		}
		return done ? new ResponseCommandTypeOk(command.getCommand(), -1)
		        : new ResponseCommandTypeError(command.getCommand(), ResponseType.RESPONSETYPE_BADPARAMETER, -1);
	}

	private boolean manageUser(byte[] params, int userLimit) {
		Disposition disposition = Disposition.intToEnum(params[0] & 0xFF);
		int position = (int) ByteUtils.unsignedToLong(params, 1, 2);
		if (position < 1 || position > userLimit) {
			return false;
		}
		if (disposition == Disposition.DISPOSITION_DELETE) {
			users.remove(position);
			return true;
		}
		if ((disposition == Disposition.DISPOSITION_ADD) == users.containsKey(position)) {
			return false;
		}
		users.put(position, new LockUser(Arrays.copyOfRange(params, 3, params.length)));
		return true;
	}

	private boolean defineTimeZone(byte[] data, int timeZoneLimit) {
		int position = data[0] & 0xFF;
		if (position < 1 || position > timeZoneLimit) {
			return false;
		}
		LockTimeZone timeZone = new LockTimeZone(data);
		if (timeZone.days == 0) {
			timeZones.remove(position);
		} else {
			timeZones.put(position, timeZone);
		}
		return true;
	}

	private boolean defineCalendar(Calendar calendar) {
		if (calendar.getCalendarNumber() < 1) {
			return false;
		}
		if (Arrays.equals(calendar.getMonthsAsByteArray(), new byte[48])) {
			calendars.remove(calendar.getCalendarNumber());
		} else {
			calendars.put(calendar.getCalendarNumber(), calendar);
		}
		return true;
	}

	private void clear(List<NvramClearOptions> options) {
		if (options.contains(NvramClearOptions.NVRAMCLEAROPTIONS_USERS)) {
			users.clear();
		}
		if (options.contains(NvramClearOptions.NVRAMCLEAROPTIONS_TIMEZONES)) {
			timeZones.clear();
		}
		if (options.contains(NvramClearOptions.NVRAMCLEAROPTIONS_CALENDARS)) {
			calendars.clear();
		}
	}

	public synchronized Map<Integer, LockUser> getUsers() {
		return new TreeMap<>(users);
	}

	public synchronized Map<Integer, LockTimeZone> getTimeZones() {
		return new TreeMap<>(timeZones);
	}

	/**
	 * Whether the calendar of that number holds the day (month 1-12, day 1-31).
	 */
	public synchronized boolean isCalendarDay(int number, int month, int day) {
		return calendars.containsKey(number) && calendars.get(number).getDay(month - 1, day);
	}

	public synchronized int getCalendarCount() {
		return calendars.size();
	}

	/**
	 * The users, time zones and calendars, one a line, for the console.
	 */
	@Override
	public synchronized String toString() {
		StringBuilder result = new StringBuilder(users.size() + " users, " + timeZones.size() + " time zones, " + calendars.size() + " calendars");
		users.forEach((position, user) -> result.append("\nuser ").append(position).append(": ").append(user));
		timeZones.forEach((position, timeZone) -> result.append("\ntime zone ").append(position).append(": ").append(timeZone));
		calendars.forEach((number, calendar) -> {
			result.append("\ncalendar ").append(number).append(":");
			for (int month = 1; month <= 12; month++) {
				for (int day = 1; day <= 31; day++) {
					if (calendar.getDay(month - 1, day)) {
						result.append(String.format(" %02d-%02d", month, day));
					}
				}
			}
		});
		return result.toString();
	}
}
