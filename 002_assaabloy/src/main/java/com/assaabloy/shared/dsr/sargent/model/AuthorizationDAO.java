/*
 * Declares the queries on authorizations by door: whole authorizations, their ids, or the distinct
 * user ids behind them, filtered by user, schedule, type or authorization id. AuthorizationDAOImpl
 * answers each with HQL on the current Hibernate session.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.GenericDAO;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The authorizations of each door.
 */
public interface AuthorizationDAO extends GenericDAO<Authorization> {

	List<Authorization> getAuthorizationsByUserForDoor(String userId, String doorId);

	List<Authorization> getAuthorizationsByUsersForDoor(Set<String> userIds, String doorId);

	/**
	 * Despite the name, this overload filters on door and authorization id only, and the door
	 * comes first here but second in the Set overload.
	 */
	List<Authorization> getAuthorizationsByUsersForDoor(String doorId, String authorizationId);

	Authorization getAuthorizationByDoorAndId(String doorId, String authorizationId);

	List<Authorization> getAuthorizationByAccessPointAndIds(String accessPointId, Collection<String> authorizationIds);

	List<String> authorizationUsingScheduleInDoor(String scheduleId, String doorId);

	List<String> authorizationOfGivenTypeUsingScheduleInDoor(String scheduleId, String doorId, AuthorizationType[] types);

	Set<String> getUsersByAuthorizationForScheduleAndDoor(String scheduleId, String doorId);

	List<String> getWakeUpUsers(String doorId);

	List<String> getCommUsersForOtherAuthorizations(String doorId, String authorizationId);

	void deleteAuthorizationsByDoor(String doorId);
}
