package com.assaabloy.shared.dsr.sargent.helper.position;

import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands out the free user positions of one lock. A position handed out stays reserved until the
 * user stored at it is committed, so two users being added at once never get the same one.
 */
public class UserPositionHelper {

	private final SargentDataModelRepository sargentDataModelRepository;
	private final String middlewareDoorId;
	private final Set<Integer> reservedPositions = new HashSet<>();
	private Integer maxUsersSupportedByDoor;
	private Integer defaultCommUserPosition;

	public UserPositionHelper(SargentDataModelRepository sargentDataModelRepository, String middlewareDoorId, Integer maxUsersSupportedByDoor) {
		this.sargentDataModelRepository = sargentDataModelRepository;
		this.middlewareDoorId = middlewareDoorId;
		this.maxUsersSupportedByDoor = maxUsersSupportedByDoor;
	}

	public synchronized Integer getMaxUsersSupportedByDoor() {
		return maxUsersSupportedByDoor;
	}

	public synchronized void setMaxUsersSupportedByDoor(Integer maxUsersSupportedByDoor) {
		this.maxUsersSupportedByDoor = maxUsersSupportedByDoor;
	}

	public synchronized void setDefaultCommUserPosition(Integer defaultCommUserPosition) {
		this.defaultCommUserPosition = defaultCommUserPosition;
	}

	/**
	 * @throws DAOException when the lock has no free position left
	 */
	public synchronized int getNextAvailableUserPosition() {
		List<Integer> positions = getNextAvailableUserPositions(1);
		if (positions.isEmpty()) {
			throw new DAOException("No free user position in lock " + middlewareDoorId);
		}
		return positions.get(0);
	}

	/**
	 * @return up to count free positions, fewer when the lock has fewer left
	 */
	public synchronized List<Integer> getNextAvailableUserPositions(int count) {
		List<Integer> free = sargentDataModelRepository.getNextAvailablePositions(middlewareDoorId, defaultCommUserPosition, maxUsersSupportedByDoor,
		        count + reservedPositions.size());
		List<Integer> positions = new ArrayList<>();
		for (Integer position : free) {
			if (positions.size() < count && reservedPositions.add(position)) {
				positions.add(position);
			}
		}
		return positions;
	}

	/**
	 * The user is stored at its position: the position is no longer only reserved.
	 */
	public synchronized void commitCurrentUserPositionInDB(Integer position, String userId) {
		reservedPositions.remove(position);
	}
}
