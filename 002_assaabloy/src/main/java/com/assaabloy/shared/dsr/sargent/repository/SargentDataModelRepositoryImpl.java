/*
 * Repository over six DAOs for users, authorizations, doors, time zones, access point modes and
 * calendars; most methods pass straight to one DAO inside a Spring transaction, read-only for
 * queries. Authorization and time zone writes also update a shared DSRCache. Authorizations are
 * keyed there by door id plus authorization id, and time zone sets by door id, schedule id and
 * mode name. Authorization lookups by id and time zone position lookups read the cache first and
 * fill it from the DAOs on a miss. Comm-user checks combine wake-up user ids from the
 * authorization DAO with a filter from the user DAO.
 */
package com.assaabloy.shared.dsr.sargent.repository;

import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.sargent.S2Door;
import com.assaabloy.shared.dsr.sargent.dao.S2DoorDAO;
import com.assaabloy.shared.dsr.sargent.model.AccessPointMode;
import com.assaabloy.shared.dsr.sargent.model.AccessPointModeDAO;
import com.assaabloy.shared.dsr.sargent.model.Authorization;
import com.assaabloy.shared.dsr.sargent.model.AuthorizationDAO;
import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.model.CalendarDAO;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.model.SargentUserDAO;
import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.model.TimeZoneDAO;
import com.assaabloy.shared.dsr.sargent.model.UseCount;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;
import com.assaabloy.shared.dsr.util.DSRApplicationContextAwareUtil;
import com.assaabloy.shared.dsr.util.cache.DSRCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.transaction.annotation.Transactional;

public class SargentDataModelRepositoryImpl implements SargentDataModelRepository {

    /**
     * All six DAOs are set once by the constructor; the three non-final ones have no setters in
     * this class.
     */
    private AuthorizationDAO authorizationDAO;
    private SargentUserDAO sargentUserDAO;
    private S2DoorDAO s2doorDao;
    private final TimeZoneDAO timeZoneDAO;
    private final AccessPointModeDAO accessPointModeDAO;
    private final CalendarDAO calendarDAO;

    public SargentDataModelRepositoryImpl(SargentUserDAO sargentUserDAO, AuthorizationDAO authorizationDAO,
        S2DoorDAO s2doorDao, TimeZoneDAO timeZoneDAO,
        AccessPointModeDAO accessPointModeDAO, CalendarDAO calendarDAO) {
        super();
        this.sargentUserDAO = sargentUserDAO;
        this.authorizationDAO = authorizationDAO;
        this.s2doorDao = s2doorDao;
        this.timeZoneDAO = timeZoneDAO;
        this.accessPointModeDAO = accessPointModeDAO;
        this.calendarDAO = calendarDAO;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Authorization> getAuthorizationsByUserForDoor(String userId, String middlewareDoorId) {
        return authorizationDAO.getAuthorizationsByUserForDoor(userId, middlewareDoorId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SargentUser> getUsersById(String middlewareDoorId, String userId) {
        return sargentUserDAO.getUsersById(middlewareDoorId, userId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SargentUser> getUsersInfo(String middlewareDoorId, String userId) {
        return sargentUserDAO.getUsersInfo(middlewareDoorId, userId);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasUser(String middlewareDoorId, String userId) {
        return sargentUserDAO.hasUser(middlewareDoorId, userId);
    }

    /**
     * The user is picked by its position number at the door, not by its user id.
     */
    @Override
    @Transactional
    public void deleteUser(String middlewareDoorId, Integer position) {
        sargentUserDAO.deleteUser(middlewareDoorId, position);
    }

    @Override
    @Transactional(readOnly = true)
    public String getUserIdByPosition(String doorId, int position) {
        return sargentUserDAO.getUserIdByPosition(doorId, position);
    }

    @Override
    @Transactional(readOnly = true)
    public SargentUser getUserByPosition(String doorId, int position) {
        return sargentUserDAO.getUserByPosition(doorId, position);
    }

    /**
     * Wake-up user ids come from the door's authorizations, and the user DAO then keeps only those
     * that are comm users. For example, wake-up ids [a, b] with only b a comm user give true. An
     * empty wake-up list returns false without the second query.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isCommUserExisting(String middlewareDoorId) {
        List<String> userList = authorizationDAO.getWakeUpUsers(middlewareDoorId);
        if (!userList.isEmpty()) {
            List<String> users = sargentUserDAO.getCommUser(middlewareDoorId, userList);
            return !users.isEmpty();
        }
        return false;
    }

    @Override
    @Transactional(readOnly = true)
    public S2Door loadS2Door(SerialNumber serialNumber) {
        // Finds the door whose "serialnumber" property equals the given value; serialNumber itself
        // must not be null, since getSerialNumber is called on it.
        return s2doorDao.getUniqueByEqRestriction("serialnumber", serialNumber.getSerialNumber());
    }

    @Override
    @Transactional(readOnly = true)
    public List<Authorization> getAuthorizationsByUsersForDoor(Set<String> userIds, String doorId) {
        return authorizationDAO.getAuthorizationsByUsersForDoor(userIds, doorId);
    }

    /**
     * Takes the door id first and an authorization id second, the reverse of the Set-based
     * overload's order.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Authorization> getAuthorizationsByUsersForDoor(String doorId, String authorizationId) {
        return authorizationDAO.getAuthorizationsByUsersForDoor(doorId, authorizationId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TimeZone> getTimezonesBySchedulesForDoor(Set<String> schedules, String doorId) {
        return timeZoneDAO.getTimezonesBySchedulesForDoor(schedules, doorId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AccessPointMode> getAccessPointModesByDoorAndScheduleIds(String doorId, Set<String> schedules) {
        return accessPointModeDAO.getAccessPointModesByDoorAndScheduleIds(doorId, schedules);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SargentUser> getUsers(String doorId, Set<String> userIds) {
        return sargentUserDAO.getUsers(doorId, userIds);
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getUsersCount(String doorId) {
        return sargentUserDAO.getUsersCount(doorId);
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getCalendarsCount(final String doorId) {
        return calendarDAO.getCalendarsCountForDoor(doorId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Calendar> getCalendarsForDoor(String doorId) {
        return calendarDAO.getCalendarsForDoor(doorId);
    }

    @Override
    @Transactional
    public Calendar saveCalendar(Calendar calendar) {
        return calendarDAO.save(calendar);
    }

    @Override
    @Transactional
    public void deleteCalendar(Calendar calendar) {
        calendarDAO.delete(calendar);
    }

    @Override
    @Transactional(readOnly = true)
    public Authorization getAuthorizationByDoorAndId(String doorId, String authorizationId) {
        return authorizationDAO.getAuthorizationByDoorAndId(doorId, authorizationId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TimeZone> getTimeZonesForScheduleAndDoor(String scheduleId, String doorId) {
        return timeZoneDAO.getTimeZonesForScheduleAndDoor(scheduleId, doorId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TimeZone> getTimeZonesForDoor(String doorId) {
        return timeZoneDAO.getTimeZonesForDoor(doorId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AccessPointMode> getAccessPointModesByDoorAndScheduleId(String doorId, String scheduleId) {
        return accessPointModeDAO.getAccessPointModesByDoorAndScheduleId(doorId, scheduleId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AccessPointMode> getAccessPointModesByDoorId(String doorId) {
        return accessPointModeDAO.getAccessPointModesByDoorId(doorId);
    }

    @Override
    @Transactional(readOnly = true)
    public AccessPointMode getAccessPointModeByDoorAndId(String doorId, String accessPointModeId) {
        return accessPointModeDAO.getAccessPointModeByDoorAndId(doorId, accessPointModeId);
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getNextAvailablePosition(String doorId, Integer defaultCommUserPosition, Integer maxUsers) {
        return sargentUserDAO.getNextAvailablePosition(doorId, defaultCommUserPosition, maxUsers);
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getMaxUserPosition(String doorId) {
        return sargentUserDAO.getMaxUserPosition(doorId);
    }

    /**
     * The cached positions are passed unchanged to the DAO along with the door id.
     */
    @Override
    @Transactional(readOnly = true)
    public Integer getNextAvailableTimeZonePosition(String doorId, List<Integer> cachedPositions) {
        return timeZoneDAO.getNextAvailablePosition(doorId, cachedPositions);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<String> getUsersForScheduleAndDoor(String scheduleId, String middlewareDoorId) {
        return authorizationDAO.getUsersByAuthorizationForScheduleAndDoor(scheduleId, middlewareDoorId);
    }

    /**
     * Updates the cache before the database. For each time zone it builds the door/schedule/mode
     * key, removes the entry whose id matches, and writes the set back. When no set is cached
     * under a key, that key stays uncached. The DAO then deletes the whole list in one call.
     */
    @Override
    @Transactional
    public void deleteTimeZones(List<TimeZone> oldTimeZones) {
        DSRCache cache = getCache();
        for (TimeZone oldTimeZone : oldTimeZones) {
            String key = cache
                .createKey(oldTimeZone.getDoorId(), oldTimeZone.getScheduleId(),
                    oldTimeZone.getTimeZoneMode().name());
            // The cast holds because saveTimeZones and fillTimeZonePositionFromDB only put
            // Set<TimeZone> values under keys of this three-part form.
            Set<TimeZone> timeZones = (Set<TimeZone>) cache.get(key);
            if (timeZones != null) {
                Iterator<TimeZone> iterator = timeZones.iterator();
                while (iterator.hasNext()) {
                    TimeZone timeZone = iterator.next();
                    if (timeZone.getId().equals(oldTimeZone.getId())) {
                        iterator.remove();
                    }
                }
                // Writing the set back makes the removal reach the cache whether or not get
                // returned the live stored instance.
                cache.put(key, timeZones);
            }
        }
        timeZoneDAO.deleteTimeZones(oldTimeZones);
    }

    @Override
    @Transactional
    public void saveTimeZones(List<TimeZone> oldTimeZones) {
        timeZoneDAO.saveTimeZones(oldTimeZones);
        DSRCache cache = getCache();
        for (TimeZone oldTimeZone : oldTimeZones) {
            String key = cache
                .createKey(oldTimeZone.getDoorId(), oldTimeZone.getScheduleId(),
                    oldTimeZone.getTimeZoneMode().name());
            Set<TimeZone> timeZones = (Set<TimeZone>) cache.get(key);
            if (timeZones != null) {
                Iterator<TimeZone> iterator = timeZones.iterator();
                while (iterator.hasNext()) {
                    TimeZone timeZone = iterator.next();
                    if (timeZone.getId().equals(oldTimeZone.getId())) {
                        iterator.remove();
                    }
                }
            } else {
                // With nothing cached for this key, a fresh set is started, so the cache
                // afterwards holds at least the saved zone.
                timeZones = new HashSet<>();
            }
            timeZones.add(oldTimeZone);
            cache.put(key, timeZones);
        }
    }

    @Override
    @Transactional
    public void deleteUsersByDoor(String doorId) {
        sargentUserDAO.deleteUsersByDoor(doorId);
    }

    @Override
    @Transactional
    public void deleteAuthorizationsByDoor(String doorId) {
        authorizationDAO.deleteAuthorizationsByDoor(doorId);
    }

    @Override
    @Transactional
    public void deleteAccessPointModesByDoor(String doorId) {
        accessPointModeDAO.deleteAccessPointModesByDoor(doorId);
    }

    @Override
    @Transactional
    public void deleteTimeZonesByDoor(String doorId) {
        timeZoneDAO.deleteTimeZonesByDoor(doorId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getAuthorizationIdsByScheduleAndDoor(String scheduleId, String doorId) {
        // Returns only ids, not whole authorization objects.
        return authorizationDAO.authorizationUsingScheduleInDoor(scheduleId, doorId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getAuthorizationIdsOfGivenTypeByScheduleAndDoor(String scheduleId, String doorId,
        AuthorizationType[] types) {
        return authorizationDAO.authorizationOfGivenTypeUsingScheduleInDoor(scheduleId, doorId, types);
    }

    /**
     * The DAO's return value replaces the argument, so the cache holds whatever save produced. A
     * null result skips caching and is returned as is.
     */
    @Override
    @Transactional
    public Authorization saveAuthorization(Authorization authorization) {
        authorization = authorizationDAO.save(authorization);
        if (authorization != null) {
            DSRCache cache = getCache();
            // The two-part key matches the one getAuthorizationByAccessPointAndIds reads, so a
            // saved authorization is found there without a query.
            String key = cache.createKey(authorization.getDoorId(), authorization.getAuthorizationId());
            cache.put(key, authorization);

        }
        return authorization;
    }

    @Override
    @Transactional
    public Authorization updateAuthorization(Authorization authorization) {
        authorization = authorizationDAO.update(authorization);
        if (authorization != null) {
            DSRCache cache = getCache();
            String key = cache.createKey(authorization.getDoorId(), authorization.getAuthorizationId());
            cache.put(key, authorization);
        }
        return authorization;
    }

    /**
     * Looks the cache up from the application context helper on each call, so this object holds no
     * reference to it.
     */
    private DSRCache getCache() {
        DSRApplicationContextAwareUtil dsrApplicationContextAwareUtil = DSRApplicationContextAwareUtil
            .applicationContextAwareUtil();
        return dsrApplicationContextAwareUtil.getCache();
    }

    /**
     * Deletes from the database and then evicts the two-part key. The argument must be non-null
     * because its door id and authorization id build the key.
     */
    @Override
    @Transactional
    public void deleteAuthorization(Authorization authorization) {
        authorizationDAO.delete(authorization);
        DSRCache cache = getCache();
        String key = cache.createKey(authorization.getDoorId(), authorization.getAuthorizationId());
        cache.remove(key);
    }

    @Override
    @Transactional
    public SargentUser saveUser(SargentUser sargentUser) {
        return sargentUserDAO.save(sargentUser);
    }

    @Override
    @Transactional
    public SargentUser updateUser(SargentUser sargentUser) {
        return sargentUserDAO.update(sargentUser);
    }

    /**
     * Each user is saved by its own DAO call inside one transaction; the saved entities the DAO
     * returns are not collected.
     */
    @Override
    @Transactional
    public void saveUsers(Collection<SargentUser> sargentUsers) {
        for (SargentUser sargentUser : sargentUsers) {
            sargentUserDAO.save(sargentUser);
        }
    }

    /**
     * Only the user type is updated for each user, one DAO call per user.
     */
    @Override
    @Transactional
    public void updateUsersUserType(Collection<SargentUser> sargentUsers) {
        for (SargentUser sargentUser : sargentUsers) {
            sargentUserDAO.updateUserUserType(sargentUser);
        }

    }

    @Override
    @Transactional
    public AccessPointMode saveAccessPointMode(AccessPointMode sargentAccessPointMode) {
        return accessPointModeDAO.save(sargentAccessPointMode);
    }

    @Override
    @Transactional
    public AccessPointMode updateAccessPointMode(AccessPointMode sargentAccessPointMode) {
        return accessPointModeDAO.update(sargentAccessPointMode);
    }

    @Override
    @Transactional
    public void deleteAccessPointMode(AccessPointMode accessPointMode) {
        accessPointModeDAO.delete(accessPointMode);

    }

    /**
     * Membership is tested with List.contains against the door's wake-up user ids, so it relies on
     * the user id's equals.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isUserInWakeupAuthorization(SargentUser sargentUser, String middlewareDoorId) {
        List<String> users = authorizationDAO.getWakeUpUsers(middlewareDoorId);
        return users.contains(sargentUser.getUserId());
    }

    /**
     * Unlike isCommUserExisting, this calls getCommUser even when the wake-up list is empty; it
     * returns the size of that filtered list.
     */
    @Override
    @Transactional(readOnly = true)
    public int getNumberOfCommUsers(String middlewareDoorId) {
        List<String> userList = authorizationDAO.getWakeUpUsers(middlewareDoorId);
        List<String> users = sargentUserDAO.getCommUser(middlewareDoorId, userList);
        return users.size();
    }

    /**
     * The given user ids go straight to the comm-user filter, with no wake-up authorization lookup
     * first.
     */
    @Override
    @Transactional(readOnly = true)
    public int getNumberOfActiveCommUsers(List<String> userIds, String middlewareDoorId) {
        List<String> users = sargentUserDAO.getCommUser(middlewareDoorId, userIds);
        return users.size();
    }

    /**
     * Comm users are taken from the door's authorizations other than the given one. An empty id
     * list returns 0 without querying users.
     */
    @Override
    @Transactional(readOnly = true)
    public int getNumberOfActiveCommUsersForOtherAuthorizations(String middlewareDoorId, String authorizationId) {
        List<String> userIds = authorizationDAO.getCommUsersForOtherAuthorizations(middlewareDoorId, authorizationId);
        if (!userIds.isEmpty()) {
            List<String> activeCommUsers = sargentUserDAO.getCommUser(middlewareDoorId, userIds);
            return activeCommUsers.size();
        } else {
            return 0;
        }
    }

    /**
     * Collects results in a map keyed by authorization id, so duplicate input ids give one entry.
     * The returned list follows HashMap order, not input order. Ids found in neither the cache nor
     * the DAO are simply absent.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Authorization> getAuthorizationByAccessPointAndIds(String accessPointId,
        Collection<String> authorizationIds) {
        Map<String, Authorization> authorizations = new HashMap<>();
        DSRCache cache = getCache();
        for (String authorizationId : authorizationIds) {
            Authorization cachedAuth = (Authorization) cache.get(cache.createKey(accessPointId, authorizationId));
            if (cachedAuth != null) {
                authorizations.put(authorizationId, cachedAuth);
            }
        }
        // Load the ids missing from the cache and cache them
        if (!authorizations.keySet().containsAll(authorizationIds)) {
            // Copying into a new set lets removeAll run without changing the caller's collection.
            authorizationIds = new HashSet<>(authorizationIds);
            authorizationIds.removeAll(authorizations.keySet());
            List<Authorization> authorizationList = authorizationDAO
                .getAuthorizationByAccessPointAndIds(accessPointId, authorizationIds);
            for (Authorization authorization : authorizationList) {
                // Entries are keyed by the authorization's own door id, while lookups here use
                // accessPointId, so a later cache hit relies on the two values being equal.
                cache.put(cache.createKey(authorization.getDoorId(),
                    authorization.getAuthorizationId()), authorization);
                authorizations.put(authorization.getAuthorizationId(), authorization);
            }
        }
        return new ArrayList<>(authorizations.values());
    }

    /**
     * Goes to the DAO directly without reading or filling the cache. The set keeps each
     * authorization type once, however many authorizations share it.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<AuthorizationType> getAuthorizationTypesForAccessPointByAuthorizationIds(String accessPointId,
        List<String> authorizationIds) {
        Set<AuthorizationType> authorizationTypes = new HashSet<>();
        for (Authorization authorization : authorizationDAO
            .getAuthorizationByAccessPointAndIds(accessPointId, authorizationIds)) {
            authorizationTypes.add(authorization.getAuthorizationType());
        }
        return authorizationTypes;
    }

    /**
     * For each schedule, positions come from the cache when a set is cached, otherwise from the
     * database. For schedules [S1, S2], S1 cached with positions {3, 4} and S2 stored with one
     * zone of the requested mode at position 7, the result holds 3, 4 and 7. Positions repeated
     * across schedules are kept.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Integer> getTimezonePositionsBySchedules(String accessPointId, List<String> scheduleIds,
        TimeZoneMode timezoneModeNormal) {
        List<Integer> positions = new ArrayList<>();
        for (String scheduleId : scheduleIds) {
            Set<TimeZone> timeZones = fillTimeZonePostionFromCache(accessPointId, timezoneModeNormal, positions,
                scheduleId);
            // Only a null result counts as a miss; a cached empty set adds nothing and does not
            // fall through to the database.
            if (timeZones == null) {
                fillTimeZonePositionFromDB(accessPointId, timezoneModeNormal, positions, scheduleId);
            }
        }
        return positions;
    }

    /**
     * Returns the cached set itself, possibly empty, so the caller can tell a miss (null) from a
     * hit.
     */
    private Set<TimeZone> fillTimeZonePostionFromCache(String accessPointId, TimeZoneMode timezoneModeNormal,
        List<Integer> positions, String scheduleId) {
        DSRCache cache = getCache();
        Set<TimeZone> timeZones = (Set<TimeZone>) cache
            .get(cache.createKey(accessPointId, scheduleId, timezoneModeNormal.name()));
        if (timeZones != null && !timeZones.isEmpty()) {
            for (TimeZone timeZone : timeZones) {
                positions.add(timeZone.getPosition());
            }

        }
        return timeZones;
    }

    /**
     * Loads every zone for the schedule and door, keeps those of the requested mode, and appends
     * their positions to the caller's list.
     */
    private void fillTimeZonePositionFromDB(String accessPointId, TimeZoneMode timezoneModeNormal,
        List<Integer> positions, String scheduleId) {
        DSRCache cache = getCache();
        List<TimeZone> timeZonesForScheduleAndDoor = timeZoneDAO
            .getTimeZonesForScheduleAndDoor(scheduleId, accessPointId);
        String key = cache
            .createKey(accessPointId, scheduleId, timezoneModeNormal.name());
        Set<TimeZone> timeZomeModeTimeZones = new HashSet<>();
        for (TimeZone timeZone : timeZonesForScheduleAndDoor) {
            // Each loaded zone must have a non-null mode, because equals is called on it.
            if (timeZone.getTimeZoneMode().equals(timezoneModeNormal)) {
                timeZomeModeTimeZones.add(timeZone);
                positions.add(timeZone.getPosition());
            }
        }
        // Only non-empty sets are cached, so a schedule with no zones of this mode queries the
        // database on every call.
        if (!timeZomeModeTimeZones.isEmpty()) {
            cache.put(key, timeZomeModeTimeZones);
        }
    }

    @Override
    public void clearAccessPointCache(String accessPointId) {
        getCache().removeAll(accessPointId);
    }

    /**
     * Each authorization goes through updateAuthorization, so every one is updated in the database
     * and refreshed in the cache within this single transaction.
     */
    @Override
    @Transactional
    public void saveAuthorizations(List<Authorization> authorizations) {
        for (Authorization authorization : authorizations) {
            updateAuthorization(authorization);
        }
    }

    @Override
    @Transactional
    public void deleteUseCount(String userId, String doorId) {
        sargentUserDAO.deleteUseCount(userId, doorId);
    }

    @Override
    @Transactional
    public void deleteUseCountByDoor(String doorId) {
        sargentUserDAO.deleteUseCountByDoor(doorId);
    }

    @Override
    @Transactional
    public UseCount saveUseCount(UseCount useCount) {
        return sargentUserDAO.saveUseCount(useCount);
    }

    /**
     * Runs in a read-write transaction and asks the user DAO for noofpositions free positions in
     * one call.
     */
    @Override
    @Transactional
    public List<Integer> getNextAvailablePositions(String accessPointId, int defaultCommUserPosition,
        Integer maxUsers, int noofpositions) {
        return sargentUserDAO
            .getNextAvailablePosition(accessPointId, defaultCommUserPosition, maxUsers, noofpositions);
    }

    @Override
    @Transactional
    public void updateSargentUserSyncStatus(String middlewareDoorId, Integer position, SargentUserStatus status) {
        sargentUserDAO.updateSargentUserSyncStatus(middlewareDoorId, position, status);

    }

    @Override
    @Transactional
    public void updateSargentUserSyncStatus(String middlewareDoorId, SargentUserStatus status) {
        sargentUserDAO.updateSargentUserSyncStatus(middlewareDoorId, status);

    }

    @Override
    @Transactional(readOnly = true)
    public Integer getUsersCountAccordingToUseCountValue(String doorId, Integer value) {
        return sargentUserDAO.getUsersCountAccordingToUseCountValue(doorId, value);
    }

    @Override
    @Transactional
    public Long countNonEmptyTimezones(String doorId) {
        return timeZoneDAO.countNonEmptyTimezones(doorId);
    }

    @Override
    public void updateReaderProxDescriptor(ReaderProxDescriptor updateReaderProxDescriptor) {
        sargentUserDAO.updateReaderProxDescriptor(updateReaderProxDescriptor);
    }

    @Override
    public ReaderProxDescriptor getReaderProxDescriptor(String doorId) {
        return sargentUserDAO.getReaderProxDescriptor(doorId);
    }

    /**
     * Uses only the first authorization found for the user at the door. A positive use count is
     * lowered by one and saved through updateAuthorization, which also refreshes the cache. For
     * example, a count of 3 becomes 2, while at 0 nothing is written, so this path never takes the
     * count below zero.
     */
    @Override
    @Transactional
    public void updateUseCountInAuth(String middlewareDoorId, String userId) {
        List<Authorization> oneTimeAuth = getAuthorizationsByUserForDoor(userId, middlewareDoorId);
        if(CollectionUtils.isNotEmpty(oneTimeAuth) && oneTimeAuth.get(0).getUseCount() > 0) {
            oneTimeAuth.get(0).setUseCount(oneTimeAuth.get(0).getUseCount()-1);
            updateAuthorization(oneTimeAuth.get(0));
        }

    }

    /**
     * Passes the status through to the user DAO unchanged.
     */
    @Override public void deletePendingUsers(String middlewareDoorId, String status) {
        sargentUserDAO.deletePendingUsers(middlewareDoorId,status);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SargentUser> getAllUsersForDoor(String doorId) {
        return sargentUserDAO.getAllUsersForDoor(doorId);
    }
}
