/*
 * Answers AuthorizationDAO with HQL on the current Hibernate session. Queries for whole
 * authorizations start from FROM, while queries for users go through usersOf, a join over the
 * authorizationuser collection that yields each user id once. The two wake-up queries then pass
 * through wakeUpUsers, which binds the door and the WAKEUP type. Empty id collections return an
 * empty list before any query is built.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;

/**
 * The authorizations of each door in the sargent schema. A user belongs to an authorization when
 * its id is among the authorization's user ids.
 */
public class AuthorizationDAOImpl extends HibernateDAOImpl<Authorization> implements AuthorizationDAO {

	/**
	 * The distinct keeps an authorization once when the users join in
	 * getAuthorizationsByUsersForDoor matches several of its users: users {a, b} both in one
	 * authorization give one row, not two.
	 */
	private static final String FROM = "select distinct authorization from " + Authorization.class.getName() + " as authorization";

	public AuthorizationDAOImpl() {
		super(Authorization.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Authorization> getAuthorizationsByUserForDoor(String userId, String doorId) {
		// elements() tests membership in the user collection without a join, so no duplicate rows
		// arise here.
		return getCurrentSession().createQuery(FROM + " where authorization.doorId = :doorId and :userId in elements(authorization.userIds)")
		        .setString("doorId", doorId).setString("userId", userId).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Authorization> getAuthorizationsByUsersForDoor(Set<String> userIds, String doorId) {
		// An empty set gets a new empty list and no query, since binding an empty list would
		// render an empty in () clause.
		if (userIds.isEmpty()) {
			return new ArrayList<>();
		}
		return getCurrentSession().createQuery(FROM + " join authorization.userIds as userId where authorization.doorId = :doorId and userId in (:userIds)")
		        .setString("doorId", doorId).setParameterList("userIds", userIds).list();
	}

	/**
	 * The authorizations of the door with the given authorization id (at most one).
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Authorization> getAuthorizationsByUsersForDoor(String doorId, String authorizationId) {
		// Users play no part here; getAuthorizationByDoorAndId reuses this list and takes its
		// first row.
		return getCurrentSession().createQuery(FROM + " where authorization.doorId = :doorId and authorization.authorizationId = :authorizationId")
		        .setString("doorId", doorId).setString("authorizationId", authorizationId).list();
	}

	/**
	 * @return the authorization, or null when the door has none with that id
	 */
	@Override
	public Authorization getAuthorizationByDoorAndId(String doorId, String authorizationId) {
		List<Authorization> authorizations = getAuthorizationsByUsersForDoor(doorId, authorizationId);
		return authorizations.isEmpty() ? null : authorizations.get(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Authorization> getAuthorizationByAccessPointAndIds(String accessPointId, Collection<String> authorizationIds) {
		if (authorizationIds.isEmpty()) {
			return new ArrayList<>();
		}
		// The access point id is matched against the doorId column.
		return getCurrentSession().createQuery(FROM + " where authorization.doorId = :doorId and authorization.authorizationId in (:ids)")
		        .setString("doorId", accessPointId).setParameterList("ids", authorizationIds).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> authorizationUsingScheduleInDoor(String scheduleId, String doorId) {
		return getCurrentSession().createQuery("select authorization.authorizationId from " + Authorization.class.getName()
		        + " as authorization where authorization.doorId = :doorId and authorization.scheduleId = :scheduleId").setString("doorId", doorId)
		        .setString("scheduleId", scheduleId).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> authorizationOfGivenTypeUsingScheduleInDoor(String scheduleId, String doorId, AuthorizationType[] types) {
		return getCurrentSession().createQuery("select authorization.authorizationId from " + Authorization.class.getName()
		        + " as authorization where authorization.doorId = :doorId and authorization.scheduleId = :scheduleId"
		        + " and authorization.authorizationType in (:types)").setString("doorId", doorId).setString("scheduleId", scheduleId)
		        .setParameterList("types", Arrays.asList(types)).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<String> getUsersByAuthorizationForScheduleAndDoor(String scheduleId, String doorId) {
		// usersOf already selects distinct ids; the LinkedHashSet keeps the query's order and
		// gives the Set the interface returns.
		return new LinkedHashSet<String>(getCurrentSession().createQuery(usersOf("authorization.scheduleId = :scheduleId"))
		        .setString("doorId", doorId).setString("scheduleId", scheduleId).list());
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> getWakeUpUsers(String doorId) {
		return wakeUpUsers(usersOf("authorization.authorizationType = :wakeUp"), doorId).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> getCommUsersForOtherAuthorizations(String doorId, String authorizationId) {
		// A user in both the excluded authorization and another wake-up one still appears, since
		// the exclusion filters authorizations, not users.
		return wakeUpUsers(usersOf("authorization.authorizationType = :wakeUp and authorization.authorizationId <> :authorizationId"), doorId)
		        .setString("authorizationId", authorizationId).list();
	}

	/**
	 * The users of the door's authorizations that meet the condition, each once.
	 */
	private static String usersOf(String condition) {
		// The condition follows an "and", so it must be a bare boolean expression; :doorId is
		// always in the query and every caller must bind it, plus any placeholder the condition
		// adds.
		return "select distinct userId from " + Authorization.class.getName() + " as authorization join authorization.userIds as userId"
		        + " where authorization.doorId = :doorId and " + condition;
	}

	private Query wakeUpUsers(String query, String doorId) {
		// The type is bound as its name string, matching the @Enumerated(STRING) column; the query
		// must use both :doorId and :wakeUp, because both are set here.
		return getCurrentSession().createQuery(query).setString("doorId", doorId).setString("wakeUp", AuthorizationType.WAKEUP.name());
	}

	/**
	 * One by one, so that their users go with them.
	 */
	@Override
	public void deleteAuthorizationsByDoor(String doorId) {
		// An HQL bulk delete, as TimeZoneDAOImpl uses for time zones, would skip the
		// authorizationuser rows; deleting each loaded entity lets Hibernate remove its collection
		// first.
		for (Authorization authorization : getByEqRestriction("doorId", doorId)) {
			delete(authorization);
		}
	}
}
