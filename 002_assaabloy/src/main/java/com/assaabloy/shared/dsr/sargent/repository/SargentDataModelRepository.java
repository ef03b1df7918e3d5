/*
 * Declares the persistence operations the Sargent door code uses, keyed mostly by a door id string
 * that different methods name middlewareDoorId, doorId or accessPointId. One lookup is keyed
 * instead by a lock SerialNumber. The operations are reads, counts, free-position lookups, saves
 * and updates that return an entity of the same type, and deletes of either one entity or one kind
 * of data for a whole door. Argument order differs between methods, and many take two Strings, so
 * a swapped pair still compiles.
 */
package com.assaabloy.shared.dsr.sargent.repository;

import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.sargent.S2Door;
import com.assaabloy.shared.dsr.sargent.model.AccessPointMode;
import com.assaabloy.shared.dsr.sargent.model.Authorization;
import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.model.UseCount;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The module's stored data of each door: users and their use counts, authorizations, time zones,
 * access-point modes, calendars, the reader's prox descriptor table and the known locks.
 */
public interface SargentDataModelRepository {

	/**
	 * Takes the user id first and the door id second, the reverse of getUsersById and hasUser.
	 */
	List<Authorization> getAuthorizationsByUserForDoor(String userId, String middlewareDoorId);

	List<SargentUser> getUsersById(String middlewareDoorId, String userId);

	List<SargentUser> getUsersInfo(String middlewareDoorId, String userId);

	boolean hasUser(String middlewareDoorId, String userId);

	/**
	 * Identifies the user by lock position rather than by user id.
	 */
	void deleteUser(String middlewareDoorId, Integer position);

	String getUserIdByPosition(String doorId, int position);

	SargentUser getUserByPosition(String doorId, int position);

	boolean isCommUserExisting(String middlewareDoorId);

	/**
	 * The only method here keyed by the lock's serial number rather than by a door id.
	 */
	S2Door loadS2Door(SerialNumber serialNumber);

	List<Authorization> getAuthorizationsByUsersForDoor(Set<String> userIds, String doorId);

	/**
	 * Unlike the overload above, this takes the door id first, then an authorization id; both are
	 * Strings, so the compiler cannot catch a swap.
	 */
	List<Authorization> getAuthorizationsByUsersForDoor(String doorId, String authorizationId);

	/**
	 * Takes the schedule ids first and the door id second, while
	 * getAccessPointModesByDoorAndScheduleIds takes the door id first.
	 */
	List<TimeZone> getTimezonesBySchedulesForDoor(Set<String> schedules, String doorId);

	List<AccessPointMode> getAccessPointModesByDoorAndScheduleIds(String doorId, Set<String> schedules);

	List<SargentUser> getUsers(String doorId, Set<String> userIds);

	Integer getUsersCount(String doorId);

	Integer getCalendarsCount(String doorId);

	List<Calendar> getCalendarsForDoor(String doorId);

	Calendar saveCalendar(Calendar calendar);

	void deleteCalendar(Calendar calendar);

	Authorization getAuthorizationByDoorAndId(String doorId, String authorizationId);

	List<TimeZone> getTimeZonesForScheduleAndDoor(String scheduleId, String doorId);

	List<TimeZone> getTimeZonesForDoor(String doorId);

	List<AccessPointMode> getAccessPointModesByDoorAndScheduleId(String doorId, String scheduleId);

	List<AccessPointMode> getAccessPointModesByDoorId(String doorId);

	AccessPointMode getAccessPointModeByDoorAndId(String doorId, String accessPointModeId);

	Integer getNextAvailablePosition(String doorId, Integer defaultCommUserPosition, Integer maxUsers);

	Integer getMaxUserPosition(String doorId);

	Integer getNextAvailableTimeZonePosition(String doorId, List<Integer> cachedPositions);

	Set<String> getUsersForScheduleAndDoor(String scheduleId, String middlewareDoorId);

	void deleteTimeZones(List<TimeZone> oldTimeZones);

	void saveTimeZones(List<TimeZone> oldTimeZones);

	/**
	 * One of several door-wide deletes (users, authorizations, access-point modes, time zones, use
	 * counts), each naming one kind of data; clearing a door's data takes a separate call for
	 * each.
	 */
	void deleteUsersByDoor(String doorId);

	void deleteAuthorizationsByDoor(String doorId);

	void deleteAccessPointModesByDoor(String doorId);

	void deleteTimeZonesByDoor(String doorId);

	List<String> getAuthorizationIdsByScheduleAndDoor(String scheduleId, String doorId);

	/**
	 * The authorization types to match are passed as an array, while
	 * getAuthorizationTypesForAccessPointByAuthorizationIds returns them as a Set.
	 */
	List<String> getAuthorizationIdsOfGivenTypeByScheduleAndDoor(String scheduleId, String doorId, AuthorizationType[] types);

	Authorization saveAuthorization(Authorization authorization);

	Authorization updateAuthorization(Authorization authorization);

	void deleteAuthorization(Authorization authorization);

	SargentUser saveUser(SargentUser sargentUser);

	SargentUser updateUser(SargentUser sargentUser);

	void saveUsers(Collection<SargentUser> sargentUsers);

	void updateUsersUserType(Collection<SargentUser> sargentUsers);

	AccessPointMode saveAccessPointMode(AccessPointMode sargentAccessPointMode);

	AccessPointMode updateAccessPointMode(AccessPointMode sargentAccessPointMode);

	void deleteAccessPointMode(AccessPointMode accessPointMode);

	boolean isUserInWakeupAuthorization(SargentUser sargentUser, String middlewareDoorId);

	int getNumberOfCommUsers(String middlewareDoorId);

	int getNumberOfActiveCommUsers(List<String> userIds, String middlewareDoorId);

	int getNumberOfActiveCommUsersForOtherAuthorizations(String middlewareDoorId, String authorizationId);

	List<Authorization> getAuthorizationByAccessPointAndIds(String accessPointId, Collection<String> authorizationIds);

	Set<AuthorizationType> getAuthorizationTypesForAccessPointByAuthorizationIds(String accessPointId, List<String> authorizationIds);

	/**
	 * The time zone mode is a parameter, so the caller chooses which mode's positions to look up.
	 */
	List<Integer> getTimezonePositionsBySchedules(String accessPointId, List<String> scheduleIds, TimeZoneMode timezoneModeNormal);

	/**
	 * The only method here that names a cache; it is keyed by access point id.
	 */
	void clearAccessPointCache(String accessPointId);

	void saveAuthorizations(List<Authorization> authorizations);

	void deleteUseCount(String userId, String doorId);

	void deleteUseCountByDoor(String doorId);

	UseCount saveUseCount(UseCount useCount);

	/**
	 * The plural form of getNextAvailablePosition: it takes a count of positions wanted and
	 * primitive ints where the single form takes Integer.
	 */
	List<Integer> getNextAvailablePositions(String accessPointId, int defaultCommUserPosition, Integer maxUsers, int noofpositions);

	void updateSargentUserSyncStatus(String middlewareDoorId, Integer position, SargentUserStatus status);

	/**
	 * Unlike the overload above, this takes no user position.
	 */
	void updateSargentUserSyncStatus(String middlewareDoorId, SargentUserStatus status);

	Integer getUsersCountAccordingToUseCountValue(String doorId, Integer value);

	/**
	 * Returns Long, while the other counts return Integer or int.
	 */
	Long countNonEmptyTimezones(String doorId);

	/**
	 * Takes only the descriptor, with no separate door id, unlike getReaderProxDescriptor.
	 */
	void updateReaderProxDescriptor(ReaderProxDescriptor updateReaderProxDescriptor);

	ReaderProxDescriptor getReaderProxDescriptor(String doorId);

	void updateUseCountInAuth(String middlewareDoorId, String userId);

	/**
	 * Takes the status as a String, while updateSargentUserSyncStatus takes a SargentUserStatus.
	 */
	void deletePendingUsers(String middlewareDoorId, String status);

	List<SargentUser> getAllUsersForDoor(String doorId);
}
