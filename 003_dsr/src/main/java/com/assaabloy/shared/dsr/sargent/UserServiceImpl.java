/*
 * Adds users to a Sargent door's data model. Each user gets a free slot from a per-door position
 * helper, is built into a SargentUser and saved through the sequential modification handler, and
 * its slot is then committed in the database. Position helpers are cached per door in a concurrent
 * map; the synchronized userPositionHelper creates them on first use and the remove methods drop
 * them. addUsers screens out duplicates and leftover PENDING entries. It then uses the magnetic
 * reader flag property to decide whether a user joins one bulk batch or takes a custom path that
 * may convert the primary credential to CS card format. Every add path first resets the helper's
 * default comm user position from an UpdateUserTimeZoneCommands built for the door's firmware
 * manufacturer.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.dao.EntityNotFoundDAOException;
import com.assaabloy.shared.dsr.exception.AccessPointDataLimitExceededException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DuplicateIdentityException;
import com.assaabloy.shared.dsr.exception.EntityException;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.sargent.builder.Builder;
import com.assaabloy.shared.dsr.sargent.builder.SargentUserBuilder;
import com.assaabloy.shared.dsr.sargent.helper.position.UserPositionHelper;
import com.assaabloy.shared.dsr.sargent.model.CustomMagReaderFlag;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;
import com.assaabloy.shared.dsr.sargent.synchronize.SargentSequentialDataModificationHandler;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserServiceImpl implements UserService {

	private DoorRepository doorRepository;
	
	/**
	 * Cache of position helpers keyed by middleware door id. An entry lives until
	 * removeUserpositionHelper or removeAllUserpositionHelper drops it, so a changed door user
	 * limit is only picked up after removal.
	 */
	Map<String, UserPositionHelper> userPositionsHelpers = new ConcurrentHashMap<String, UserPositionHelper>();
	private SargentDataModelRepository sargentDataModelRepository;
	private SargentSequentialDataModificationHandler sargentSequentialDataModificationHandler;
	private static final Logger LOGGER = LogManager.getLogger(UserServiceImpl.class);
	private DsrProperties dsrProperties;

	public UserServiceImpl(SargentDataModelRepository sargentDataModelRepository,
			SargentSequentialDataModificationHandler sargentSequentialDataModificationHandler,
			DsrProperties dsrProperties, DoorRepository doorRepository) {
		this.sargentDataModelRepository = sargentDataModelRepository;
		this.sargentSequentialDataModificationHandler = sargentSequentialDataModificationHandler;
		this.dsrProperties = dsrProperties;
		this.doorRepository = doorRepository;
	}

	@Override
	public CustomMagReaderFlag getMagneticReaderValue() {
		// The property defaults to "MAG". If the configured text maps to no flag, valueToEnum
		// gives null and MAG is used instead, so callers never receive null.
		String bbValue = dsrProperties.getProperty("dsr.custom.magnetic.reader.value", "MAG");
		CustomMagReaderFlag blackBoardFlag = CustomMagReaderFlag.valueToEnum(bbValue);
		if (null == blackBoardFlag) {
			blackBoardFlag = CustomMagReaderFlag.MAG;
		}
		return blackBoardFlag;
	}

	public String getFirmwareVersion(String middlewareDoorId) {
		// Reads the firmware from the door repository on every call. The bulk loop below therefore
		// looks it up once per user.
		return doorRepository.getDoorById(middlewareDoorId).getDoorFirmware();
	}

	/**
	 * Reserves positions for the whole list before building any user. If the helper returns fewer
	 * positions than users, the first user without one throws
	 * AccessPointDataLimitExceededException. For example, with 3 users and 2 free slots, users one
	 * and two already have their positions committed in the database, but saveUsers is never
	 * reached, so the handler saves none of them.
	 */
	public void addSargentUsers(String middlewareDoorId, List<User> users, SerialNumber serialNumber) {
		Builder<User, String, SargentUser> sargentUserBuilder = new SargentUserBuilder(middlewareDoorId);
		List<SargentUser> sargentUsers = new ArrayList<SargentUser>();
		// The default comm user position is set before any position is requested from the helper.
		userPositionHelper(middlewareDoorId).setDefaultCommUserPosition(updateUserTimeZoneCommands(middlewareDoorId,serialNumber).getDefaultCommUserPosition());
		Integer maxUsers = userPositionHelper(middlewareDoorId).getMaxUsersSupportedByDoor();
		Iterator<Integer> positions = userPositionHelper(middlewareDoorId).getNextAvailableUserPositions(users.size()).iterator();
		for (User user : users) {
			SargentUser sargentUser = sargentUserBuilder.build(user, getFirmwareVersion(middlewareDoorId));
			if (positions.hasNext()) {
				sargentUser.setPosition(positions.next());
				sargentUsers.add(sargentUser);
				userPositionHelper(middlewareDoorId).commitCurrentUserPositionInDB(sargentUser.getPosition(),
						user.getId());
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("BULK_ADD_USER addSargentUser userId: " + sargentUser.getUserId() + " Door: " + middlewareDoorId);
				}
			} else {
				String cause = "The maximum number of users (" + maxUsers
						+ ") has been reached.  Please delete excess users and reload the lock.";
				throw new AccessPointDataLimitExceededException(middlewareDoorId, cause);
			}
		}
		// All built users go to the handler in a single saveUsers call, only after every user has
		// received a position.
		sargentSequentialDataModificationHandler.saveUsers(sargentUsers);
	}

	/**
	 * Builds a fresh commands object on each call. The target company comes from asking the serial
	 * number which manufacturer the door's firmware belongs to.
	 */
	private UpdateUserTimeZoneCommands updateUserTimeZoneCommands(String middlewareDoorId, SerialNumber serialNumber) {
		String doorFirmware = doorRepository.getDoorById(middlewareDoorId).getDoorFirmware();
				SerialNumber.TargetCompany targetComapany = serialNumber.firmwareManufacturer(doorFirmware);
        UpdateUserTimeZoneCommands updateUserTimeZoneCommands = new UpdateUserTimeZoneCommands(sargentDataModelRepository,new AccessPointModeHandler(sargentDataModelRepository,middlewareDoorId),middlewareDoorId,targetComapany);
        return updateUserTimeZoneCommands;
	}

	/**
	 * Synchronized so two threads asking for the same new door cannot each create and store their
	 * own helper. A missing user limit defaults to 2400. A non-numeric limit string makes
	 * Integer.parseInt throw NumberFormatException, and nothing is cached.
	 */
	@Override
	public synchronized UserPositionHelper userPositionHelper(String middleWareDoorId) {
		UserPositionHelper helper = null;
		if((helper = userPositionsHelpers.get(middleWareDoorId))==null) {
			String userLimit = doorRepository.getUserLimit(middleWareDoorId);
			Integer maxUsers = userLimit==null?2400:Integer.parseInt(userLimit);
			helper = new UserPositionHelper(sargentDataModelRepository,middleWareDoorId,maxUsers);
			userPositionsHelpers.put(middleWareDoorId, helper);
		}
		return helper;
	}

	/**
	 * Rejects an id already present for the door with DuplicateIdentityException, whatever its
	 * status. A DAOException from the position lookup is rethrown as
	 * AccessPointDataLimitExceededException. The user is saved through the handler before its
	 * position is committed in the database.
	 */
	@Override
	public void addUser(User user, String middlewareDoorId, SerialNumber serialNumber)
			throws UnsupportedOperationException, DoorCommunicationException {
		Builder<User, String, SargentUser> sargentUserBuilder = new SargentUserBuilder(middlewareDoorId);
		if (sargentDataModelRepository.hasUser(middlewareDoorId, user.getId())) {
			throw new DuplicateIdentityException(user.getId(), EntityType.USER);
		} else {
			userPositionHelper(middlewareDoorId).setDefaultCommUserPosition(updateUserTimeZoneCommands(middlewareDoorId,serialNumber).getDefaultCommUserPosition());
			int position;
			try {
				position = userPositionHelper(middlewareDoorId).getNextAvailableUserPosition();
			} catch (DAOException e) {
				String cause = "Could not find an available position for new user ID : " + user.getId()
						+ " in the access point.";
				throw new AccessPointDataLimitExceededException(middlewareDoorId, cause);
			}
			SargentUser sargentUser = sargentUserBuilder.build(user, getFirmwareVersion(middlewareDoorId));
			sargentUser.setPosition(position);
			sargentSequentialDataModificationHandler.saveUser(sargentUser);
			userPositionHelper(middlewareDoorId).commitCurrentUserPositionInDB(sargentUser.getPosition(), user.getId());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Adding addUser userId: "+sargentUser.getUserId()+" Door: "+middlewareDoorId);
			}
		}
	}
	
	/**
	 * Each user is checked and routed one by one; only users left in the local list are added
	 * together at the end. For an existing id, every stored entry is examined. PENDING entries are
	 * deleted, and an entry that has already vanished is ignored. Any other status throws at once,
	 * so PENDING deletions already done for earlier entries or users remain deleted.
	 */
	@Override
	public void addUsers(List<UserDto> arrayListDto,String doorId, SerialNumber serialNumber) {
		List<User> users = new ArrayList<User>();
		for (UserDto dto : arrayListDto) {
			User user = dto.getUser();
			if (sargentDataModelRepository.hasUser(doorId, user.getId())) {
				List<SargentUser> sargentUsers = sargentDataModelRepository.getUsersById(doorId, user.getId());
				for(SargentUser sargentUser : sargentUsers) {
					// Pending entries are dropped and re-added; any other state is a duplicate
					if(SargentUserStatus.PENDING.equals(sargentUser.getStatus())) {
						LOGGER.warn("User " + user.getId() + " is already added to AccessPoint + " + doorId + " with state PENDING, so deleting");
						try {
							sargentDataModelRepository.deleteUser(doorId, sargentUser.getPosition());
						} catch (EntityNotFoundDAOException e) {
							LOGGER.warn("User Exception " + user.getId() + " ignoring exception while removing users");
						}
					}else {
						LOGGER.warn("User " + user.getId() + " is already added to AccessPoint + " + doorId);
						throw new DuplicateIdentityException(user.getId(), EntityType.USER);
					}
				}
			}
			// The flag is read again from the properties for each user.
			CustomMagReaderFlag blackBoardFlag = getMagneticReaderValue();
			if (CustomMagReaderFlag.MAG.equals(blackBoardFlag)) {
				users.add(user);
			} else {
			      List<Credential> credentialList = user.getCredentials();
			      if (credentialList != null && !credentialList.isEmpty()) {
			         // In the non-MAG path a user must carry one or two credentials. Zero, or more
			         // than two, throws EntityException before anything is added for that user.
			         if (credentialList.size() > 2) {
			            throw new EntityException(EntityType.USER, user.getId(), "Too many credentials for User");
			         } else {
			            Iterator<Credential> credentialsIterator = credentialList.iterator();
			            Credential primaryCredential = credentialsIterator.next();
			            if (primaryCredential.getFormat().equals(CredentialFormat.MAGNETIC_TRACK_2)) {
			            	// A magnetic track 2 user is added immediately and singly here, not in
			            	// the batch. With MAG_AND_CSCARD it occupies two positions. Any flag
			            	// other than CSCARD or MAG_AND_CSCARD falls to the default branch, and
			            	// this user is not added at all.
			            	handleCustomRequestToAddUser(blackBoardFlag, doorId, user, serialNumber);
			            }else {
			                users.add(user);
			            }
			         }
			      } else {
			         throw new EntityException(EntityType.USER, user.getId(), "At least one credential required");
			      }
			}
		}
		// Also runs when the list is empty: the helper is then asked for zero positions and
		// saveUsers receives an empty list.
		addSargentUsers(doorId,users,serialNumber);
	}
	
	/**
	 * Same sequence as addUser but without the duplicate check, and it returns the built user with
	 * its assigned position. The custom CS card paths rely on this, since they add a second entry
	 * under an id that may already exist.
	 */
	@Override
	public SargentUser addSargentUser(String middlewareDoorId, User user, SerialNumber serialNumber) {

		Builder<User, String, SargentUser> sargentUserBuilder = new SargentUserBuilder(middlewareDoorId);
		userPositionHelper(middlewareDoorId).setDefaultCommUserPosition(updateUserTimeZoneCommands(middlewareDoorId,serialNumber).getDefaultCommUserPosition());
		int position;
		try {
			position = userPositionHelper(middlewareDoorId).getNextAvailableUserPosition();
		} catch (DAOException e) {
			String cause = "Could not find an available position for new user ID : " + user.getId()
					+ " in the access point.";
			throw new AccessPointDataLimitExceededException(middlewareDoorId, cause);
		}
		SargentUser sargentUser = sargentUserBuilder.build(user, getFirmwareVersion(middlewareDoorId));
		sargentUser.setPosition(position);
		sargentSequentialDataModificationHandler.saveUser(sargentUser);
		userPositionHelper(middlewareDoorId).commitCurrentUserPositionInDB(sargentUser.getPosition(), user.getId());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Adding addSargentUser userId: "+sargentUser.getUserId()+" Door: "+middlewareDoorId);
		}
		return sargentUser;
	}
	
	@Override
	public void setUserCredentials(SargentUser sargentUser, User user) {
	      // Copies at most two credentials in list order: the first becomes primary and the second
	      // becomes auxiliary.
	      List<Credential> credentialList = user.getCredentials();
	      if (credentialList != null && !credentialList.isEmpty()) {
	         if (credentialList.size() > 2) {
	            throw new EntityException(EntityType.USER, user.getId(), "Too many credentials for User");
	         } else {
	            Iterator<Credential> credentialsIterator = credentialList.iterator();
	            Credential primaryCredential = credentialsIterator.next();
	            sargentUser.setPrimaryCredentialFormat(primaryCredential.getFormat());
	            sargentUser.setPrimaryCredentialValue(primaryCredential.getCredentialValueAsString());
	            sargentUser.setPrimaryFacilityCode(primaryCredential.getFacilityCode());
	            if (credentialsIterator.hasNext()) {
	               Credential auxCredential = credentialsIterator.next();
	               sargentUser.setAuxCredentialFormat(auxCredential.getFormat());
	               sargentUser.setAuxCredentialValue(auxCredential.getCredentialValueAsString());
	               sargentUser.setAuxFacilityCode(auxCredential.getFacilityCode());
	            } else {
	               sargentUser.setAuxCredentialFormat(null);
	               sargentUser.setAuxCredentialValue(null);
	               sargentUser.setAuxFacilityCode(0);
	            }
	         }
	      } else {
	         throw new EntityException(EntityType.USER, user.getId(), "At least one credential required");
	      }
	}
	
	
	@Override
	public void handleCustomRequestToAddUser(CustomMagReaderFlag flag, String middlewareDoorId, User user,
			SerialNumber serialNumber) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Adding user with reader flag" + flag + ": " + middlewareDoorId);
		}
		// CSCARD stores only a CS card copy of the user. MAG_AND_CSCARD stores the original and
		// then the copy. Every other flag does nothing.
		switch (flag) {
		case CSCARD:
			addUserWithCSCardFormat(middlewareDoorId, user, serialNumber);
			break;
		case MAG_AND_CSCARD:
			addUserForBothMagAndCSCard(middlewareDoorId, user, serialNumber);
			break;
		default:
			break;
		}
	}

	private void addUserWithCSCardFormat(String middleWareDoorId, User user, SerialNumber serialNumber) {
		User csCredentialUser = getCSCardUserFromMagUser(user);
		addSargentUser(middleWareDoorId, csCredentialUser, serialNumber);

	}

	private Credential convertCredentialTypeToCSCard(Credential credential) {
		// Builds a new credential rather than changing the original, keeping facility code,
		// ordinal and each non-null int or string value but forcing the CS_CARD format.
		Credential newCredential = new Credential();
		newCredential.setFacilityCode(credential.getFacilityCode());
		newCredential.setFormat(CredentialFormat.CS_CARD);
		newCredential.setOrdinal(credential.getOrdinal());
		CredentialValue credentialValue = new CredentialValue();
		if (credential.getValue().getIntValue() != null) {
			credentialValue.setIntValue(credential.getValue().getIntValue());
		}
		if (credential.getValue().getStringValue() != null) {
			credentialValue.setStringValue(credential.getValue().getStringValue());
		}
		newCredential.setValue(credentialValue);
		return newCredential;
	}

	private User getCSCardUserFromMagUser(User user) {

		// Only the primary credential is converted; an auxiliary credential is carried over as the
		// same object. The id, user flags and validity are copied. The list must be non-empty,
		// because next() is called without a check; addUsers guarantees this before reaching here.
		List<Credential> credentialList = user.getCredentials();
		User csCardUser = new User(user.getId());
		csCardUser.getUserFlags().addAll(user.getUserFlags());
		Iterator<Credential> credentialsIterator = credentialList.iterator();
		Credential primaryCredential = credentialsIterator.next();
		csCardUser.addCredential(convertCredentialTypeToCSCard(primaryCredential));
		if (credentialsIterator.hasNext()) {
			Credential auxCredential = credentialsIterator.next();
			csCardUser.addCredential(auxCredential);
		}
		csCardUser.setValidity(user.getValidity());

		return csCardUser;
	}

	private void addUserForBothMagAndCSCard(String middleWareDoorId, User user, SerialNumber serialNumber) {
		// Two separate adds, each taking its own position: the unchanged magnetic user first, then
		// its CS card twin under the same id.
		addSargentUser(middleWareDoorId, user, serialNumber);
		addUserWithCSCardFormat(middleWareDoorId, user, serialNumber);
	}
	
	@Override
	public void removeUserpositionHelper(String accesspointId) {
		// The next userPositionHelper call for this door builds a new helper, rereading the user
		// limit.
		userPositionsHelpers.remove(accesspointId);
	}
	
	@Override
	public void removeAllUserpositionHelper() {
		userPositionsHelpers.clear();
	}

	@Override
	public void cleanUsers(String middlewareDoorId) {
		// Marks the door's users with DELETED sync status through the repository rather than
		// deleting them here.
		sargentDataModelRepository.updateSargentUserSyncStatus(middlewareDoorId, SargentUserStatus.DELETED);		
	}

	@Override
	public void deletePendingUsers(String middlewareDoorId, String status) {
		// The status argument is handed to the repository unchanged, which decides which entries
		// it matches.
		sargentDataModelRepository.deletePendingUsers(middlewareDoorId, status);
	}

}
