package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.sargent.model.Authorization;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDefineTimeZone;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandManageUser;
import com.assaabloy.shared.dsr.sargent.r3.generated.Disposition;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;
import com.assaabloy.shared.dsr.sargent.r3.generated.UserType;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AddTimeZoneFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.UserParamsFieldParser;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the commands that put a door's users and time zones into its lock. The lock's own
 * communication user sits at a position that depends on the firmware's maker.
 * <p>
 * A user (CMD_MANAGEUSER after disposition and position): its type (1 byte), the time zones it may
 * pass in (8 bytes, bit p - 1 for position p, highest byte first: the access time zones of the
 * schedules of its authorizations), then its primary and aux credentials, each as format (1 byte,
 * 0xFF for none), facility code (2 bytes), value length (1 byte) and value (ASCII).
 * <p>
 * A time zone (CMD_DEFINETIMEZONE): position, mode, days (bit 0 Monday), start hour and minute,
 * end hour and minute, calendar number; one byte each. No days clears the position.
 */
public class UpdateUserTimeZoneCommands {

	/** The format byte of a missing credential. */
	public static final int NO_CREDENTIAL = 0xFF;

	private final SargentDataModelRepository sargentDataModelRepository;
	private final AccessPointModeHandler accessPointModeHandler;
	private final String middlewareDoorId;
	private SerialNumber.TargetCompany firmwareManufacturer;
	private String fwVersion;

	public UpdateUserTimeZoneCommands(SargentDataModelRepository sargentDataModelRepository, AccessPointModeHandler accessPointModeHandler,
	        String middlewareDoorId, SerialNumber.TargetCompany firmwareManufacturer) {
		this.sargentDataModelRepository = sargentDataModelRepository;
		this.accessPointModeHandler = accessPointModeHandler;
		this.middlewareDoorId = middlewareDoorId;
		this.firmwareManufacturer = firmwareManufacturer;
	}

	public void setFirmwareManufacturer(SerialNumber.TargetCompany firmwareManufacturer) {
		this.firmwareManufacturer = firmwareManufacturer;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	/**
	 * The position of the lock's communication user: PERSONA firmware keeps it at
	 * {@link SargentDoorModule#PERSONA_COMM_USER_POS}, any other at
	 * {@link SargentDoorModule#SARGENT_COMM_USER_POS}.
	 */
	public int getDefaultCommUserPosition() {
		return firmwareManufacturer == SerialNumber.TargetCompany.PERSONA ? SargentDoorModule.PERSONA_COMM_USER_POS
		        : SargentDoorModule.SARGENT_COMM_USER_POS;
	}

	public Command addUserCommand(SargentUser sargentUser) {
		return userCommand(Disposition.DISPOSITION_ADD, sargentUser);
	}

	/**
	 * The user again, with its credentials and time zones as they are now.
	 */
	public Command modifyUserCommand(SargentUser sargentUser) {
		return userCommand(Disposition.DISPOSITION_MODIFY, sargentUser);
	}

	public Command deleteUserCommand(int position) {
		return new CommandManageUser(Disposition.DISPOSITION_DELETE, position, fwVersion);
	}

	public Command timeZoneCommand(TimeZone timeZone) {
		return new CommandDefineTimeZone(new AddTimeZoneFieldParser(new byte[] { ByteUtils.intToByte(timeZone.getPosition()),
		        ByteUtils.intToByte(timeZone.getTimeZoneMode().ordinal()), ByteUtils.intToByte(timeZone.getDays()),
		        ByteUtils.intToByte(timeZone.getStartMinute() / 60), ByteUtils.intToByte(timeZone.getStartMinute() % 60),
		        ByteUtils.intToByte(timeZone.getEndMinute() / 60), ByteUtils.intToByte(timeZone.getEndMinute() % 60),
		        ByteUtils.intToByte(timeZone.getCalendarNumber()) }));
	}

	public Command clearTimeZoneCommand(int position) {
		byte[] timeZone = new byte[8];
		timeZone[0] = ByteUtils.intToByte(position);
		return new CommandDefineTimeZone(new AddTimeZoneFieldParser(timeZone));
	}

	private Command userCommand(Disposition disposition, SargentUser sargentUser) {
		ByteArrayOutputStream params = new ByteArrayOutputStream();
		params.write(disposition.ordinal());
		params.writeBytes(ByteUtils.intToByteArray(sargentUser.getPosition()));
		UserType userType = sargentUser.getUserType() == null ? UserType.USERTYPE_NORMAL : sargentUser.getUserType();
		params.write(userType.ordinal());
		params.writeBytes(ByteUtils.longToByteArray(getTimeZoneMask(sargentUser.getUserId()), 8));
		writeCredential(params, sargentUser.getPrimaryCredentialFormat(), sargentUser.getPrimaryFacilityCode(), sargentUser.getPrimaryCredentialValue());
		writeCredential(params, sargentUser.getAuxCredentialFormat(), sargentUser.getAuxFacilityCode(), sargentUser.getAuxCredentialValue());
		UserParamsFieldParser userParams = new UserParamsFieldParser(fwVersion);
		userParams.loadFromByteArray(params.toByteArray());
		return new CommandManageUser(userParams);
	}

	/**
	 * The access time zones of the schedules the user's authorizations on this door run on.
	 */
	long getTimeZoneMask(String userId) {
		List<String> scheduleIds = new ArrayList<String>();
		for (Authorization authorization : sargentDataModelRepository.getAuthorizationsByUserForDoor(userId, middlewareDoorId)) {
			scheduleIds.add(authorization.getScheduleId());
		}
		long mask = 0;
		for (Integer position : sargentDataModelRepository.getTimezonePositionsBySchedules(middlewareDoorId, scheduleIds,
		        TimeZoneMode.TIMEZONEMODE_ACCESS)) {
			mask |= 1L << (position - 1);
		}
		return mask;
	}

	private static void writeCredential(ByteArrayOutputStream params, CredentialFormat format, Integer facilityCode, String value) {
		byte[] text = value == null ? new byte[0] : value.getBytes(StandardCharsets.US_ASCII);
		params.write(format == null ? NO_CREDENTIAL : format.ordinal());
		params.writeBytes(ByteUtils.intToByteArray(facilityCode == null ? 0 : facilityCode));
		params.write(text.length);
		params.writeBytes(text);
	}
}
