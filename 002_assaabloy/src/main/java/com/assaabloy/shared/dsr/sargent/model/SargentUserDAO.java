/*
 * Declares data access for SargentUser rows, keyed by door and by a user's position in that door's
 * lock, plus the UseCount rows a SargentUser points to and each door's ReaderProxDescriptor. Most
 * methods take the door id first, but getUsersByUserNumber and deleteUseCount take the user id
 * first and getAvailablePositions takes it last. Mind the order wherever two String arguments sit
 * side by side, since swapping them still compiles.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.GenericDAO;
import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.sargent.r3.generated.UserType;

import java.util.List;
import java.util.Set;

/**
 * The users each lock holds, their use counts and the reader's prox descriptor table.
 */
public interface SargentUserDAO extends GenericDAO<SargentUser> {

	void updateUserUserType(SargentUser sargentUser);

	void deleteUser(String doorId, Integer position);

	boolean isPositionInUse(String doorId, Integer position);

	String getUserIdByPosition(String doorId, Integer position);

	SargentUser getUserByPosition(String doorId, Integer position);

	List<SargentUser> getUsersById(String doorId, String userId);

	List<SargentUser> getUsersInfo(String doorId, String userId);

	Integer getUsersCount(String doorId);

	boolean hasUser(String doorId, String userId);

	List<SargentUser> getUsersForExceptionGroup(String doorId, Integer exceptionGroupNumber);

	List<SargentUser> getAllUsersForDoor(String doorId);

	Integer getNextAvailablePosition(String doorId, Integer reservedPosition, Integer maxUsers);

	/**
	 * Unlike the overload above, this one takes a count of positions wanted and returns a list of
	 * them.
	 */
	List<Integer> getNextAvailablePosition(String doorId, Integer reservedPosition, Integer maxUsers, Integer noofpositions);

	List<Integer> getAvailablePositions(List<Integer> committedPositions, Integer maxPositions, Integer requiredPositions, Integer reservedNoOfPosition, String doorId);

	void deleteUsersByDoor(String doorId);

	List<String> getSargentUserByDoorandType(String doorId, UserType userType);

	List<SargentUser> getUsers(String doorId, Set<String> userIds);

	Integer getMaxUserPosition(String doorId);

	List<String> getCommUser(String doorId, List<String> authUserList);

	void deleteUseCount(String userId, String doorId);

	void deleteUseCountByDoor(String doorId);

	UseCount saveUseCount(UseCount object);

	List<SargentUser> getUsersByUserNumber(String userId, String doorId);

	void updateSargentUserSyncStatus(String doorId, Integer position, SargentUserStatus status);

	void updateSargentUserSyncStatus(String doorId, SargentUserStatus status);

	Integer getUsersCountAccordingToUseCountValue(String doorId, Integer value);

	void updateReaderProxDescriptor(ReaderProxDescriptor updateReaderProxDescriptor);

	ReaderProxDescriptor getReaderProxDescriptor(String doorId);

	void deleteReaderProxDescriptor(String doorId);

	/**
	 * The status comes as a String here, while the two updateSargentUserSyncStatus methods take a
	 * SargentUserStatus.
	 */
	void deletePendingUsers(String doorId, String status);
}
