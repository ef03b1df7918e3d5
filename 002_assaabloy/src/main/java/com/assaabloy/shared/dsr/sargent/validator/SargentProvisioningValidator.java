package com.assaabloy.shared.dsr.sargent.validator;

import com.assaabloy.shared.dsr.exception.BadParameterException;
import com.assaabloy.shared.dsr.exception.EntityException;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleInterval;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks provisioning data (users, schedules, authorizations) before it is sent to a lock: what a
 * lock cannot hold is refused here, before anything is stored.
 */
public class SargentProvisioningValidator {

	/** The longest credential value a lock's user entry holds. */
	public static final int MAX_CREDENTIAL_LENGTH = 32;

	/**
	 * A user holds one or two credentials, each with a format and a value a lock can hold.
	 */
	public void validateUser(User user) {
		requireId(user.getId(), EntityType.USER);
		if (user.getCredentials().isEmpty() || user.getCredentials().size() > 2) {
			throw new EntityException(EntityType.USER, user.getId(), "A user holds one or two credentials, not " + user.getCredentials().size());
		}
		for (Credential credential : user.getCredentials()) {
			if (credential.getFormat() == null || credential.getValue() == null
			        || credential.getCredentialValueAsString().length() > MAX_CREDENTIAL_LENGTH) {
				throw new EntityException(EntityType.USER, user.getId(), "A credential needs a format and a value of at most " + MAX_CREDENTIAL_LENGTH
				        + " characters");
			}
		}
	}

	/**
	 * A schedule runs in at least one interval, each on some days and ending after it starts.
	 */
	public void validateSchedule(Schedule schedule) {
		requireId(schedule.getId(), EntityType.SCHEDULE);
		if (schedule.getIntervals().isEmpty()) {
			throw new EntityException(EntityType.SCHEDULE, schedule.getId(), "A schedule needs at least one interval");
		}
		for (ScheduleInterval interval : schedule.getIntervals()) {
			if (interval.getDays().isEmpty() || interval.getStart() == null || interval.getEnd() == null || !interval.getStart().isBefore(interval.getEnd())) {
				throw new EntityException(EntityType.SCHEDULE, schedule.getId(), "An interval needs days and must end after it starts");
			}
		}
	}

	public void validateAuthorization(AuthorizationDto authorization) {
		requireId(authorization.getId(), EntityType.AUTHORIZATION);
		requireSchedule(authorization.getScheduleId(), EntityType.AUTHORIZATION, authorization.getId());
	}

	public void validateAccessPointMode(AccessPointModeDto accessPointMode) {
		requireId(accessPointMode.getId(), EntityType.ACCESS_POINT_MODE);
		requireSchedule(accessPointMode.getScheduleId(), EntityType.ACCESS_POINT_MODE, accessPointMode.getId());
	}

	private static void requireId(String id, EntityType entityType) {
		if (StringUtils.isBlank(id)) {
			throw new BadParameterException("A " + entityType + " needs an id");
		}
	}

	private static void requireSchedule(String scheduleId, EntityType entityType, String id) {
		if (StringUtils.isBlank(scheduleId)) {
			throw new EntityException(entityType, id, "A schedule is needed");
		}
	}
}
