/*
 * Contract for keeping a door's users in step with its lock: adding users one by one or in lists,
 * building the lock-side user and its credentials, and removing a door's users. Position helpers
 * are looked up, and dropped, by door or access point id.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.sargent.helper.position.UserPositionHelper;
import com.assaabloy.shared.dsr.sargent.model.CustomMagReaderFlag;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;

import java.util.List;

/**
 * The users stored for each door, with the positions they take in the lock.
 */
public interface UserService {

	CustomMagReaderFlag getMagneticReaderValue();

	UserPositionHelper userPositionHelper(String middleWareDoorId);

	/**
	 * This is the only method here that declares DoorCommunicationException, so only its callers
	 * must be ready for a failed exchange with the lock.
	 */
	void addUser(User user, String middlewareDoorId, SerialNumber serialNumber) throws UnsupportedOperationException, DoorCommunicationException;

	void addUsers(List<UserDto> arrayListDto, String doorId, SerialNumber serialNumber);

	SargentUser addSargentUser(String middlewareDoorId, User user, SerialNumber serialNumber);

	void setUserCredentials(SargentUser sargentUser, User user);

	void handleCustomRequestToAddUser(CustomMagReaderFlag flag, String middlewareDoorId, User user, SerialNumber serialNumber);

	/**
	 * This one takes an access point id, where userPositionHelper takes a middleware door id.
	 */
	void removeUserpositionHelper(String accesspointId);

	void removeAllUserpositionHelper();

	void cleanUsers(String middlewareDoorId);

	/**
	 * The status is a plain String, so its value is not checked when called.
	 */
	void deletePendingUsers(String middlewareDoorId, String status);
}
