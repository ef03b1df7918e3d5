/*
 * Hibernate data access for a door's SargentUser records, their UseCount rows and the door's
 * ReaderProxDescriptor, all through the session from getCurrentSession. Users are found by doorId
 * plus either a slot position or a userId, and many queries also filter on SargentUserStatus, so
 * the statuses that count differ from method to method. Free slots come from
 * getNextAvailablePosition, which loads occupied positions, sorts them and passes them to
 * getAvailablePositions to scan the gaps. Several lookups throw EntityNotFoundDAOException rather
 * than return nothing, and lock failures become LockUnavailableDAOException before any other
 * HibernateException becomes DAOException.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.dao.EntityNotFoundDAOException;
import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;
import com.assaabloy.shared.dsr.dao.LockUnavailableDAOException;
import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.sargent.r3.generated.UserType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.LockAcquisitionException;
import org.springframework.transaction.annotation.Transactional;

public class UserDAOImpl extends HibernateDAOImpl<SargentUser> implements SargentUserDAO {
    private static final Logger LOGGER = LogManager.getLogger(UserDAOImpl.class);
    /**
     * Static and reassigned by every constructor call, so all instances see the value from the
     * instance built last.
     */
    public static Integer maxNumberOfUsers;

    public UserDAOImpl(int maxNumberOfUsers) {
        super(SargentUser.class);
        UserDAOImpl.maxNumberOfUsers = maxNumberOfUsers;
    }

    @Override
    public void updateUserUserType(SargentUser sargentUser) {
        // A bulk HQL update goes straight to the database, so SargentUser objects already loaded
        // in the session keep their old userType.
        Query query = getCurrentSession().createQuery("update " + SargentUser.class.getName() + " set userType = ? "
                + "where doorId = ? and userId = ?");
        query.setParameter(0, sargentUser.getUserType());
        query.setParameter(1, sargentUser.getDoorId());
        query.setParameter(2, sargentUser.getUserId());
        query.executeUpdate();
    }

    @Override
    public void deleteUser(String doorId, Integer position) {
        Query query = getCurrentSession()
                .createQuery("delete from " + SargentUser.class.getName() + " as user where doorId = :doorId and position = :position");
        query.setString("doorId", doorId);
        query.setInteger("position", position);
        // Users of any status are deleted here; a count of zero means no row matched the door and
        // position.
        int deleted = query.executeUpdate();
        if (deleted == 0) {
            throw new EntityNotFoundDAOException("Sargent User for lock: " + doorId + " with position " + position + " not found");
        }
    }

    @Override
    public boolean isPositionInUse(String doorId, Integer position) {
        Map<String, Object> map = new HashMap<>();
        map.put("doorId", doorId);
        map.put("position", position);
        // No status filter applies, so a PENDING or DELETED row also marks the position as in use.
        List<SargentUser> userList = getByParams(map);
        return userList != null && !userList.isEmpty();
    }

    @Override
    public String getUserIdByPosition(String doorId, Integer position) {
        Query query = getCurrentSession()
                .createQuery("select user.userId from " + SargentUser.class.getName() + " as user where doorId = :doorId and position = :position and status != :status");
        query.setString("doorId", doorId);
        query.setInteger("position", position);
        query.setString("status", SargentUserStatus.PENDING.toString());
        List<String> userList = query.list();
        if (userList != null && !userList.isEmpty()) {
            return userList.get(0);
        }
        throw new EntityNotFoundDAOException("Sargent User for lock: " + doorId + " with position " + position + " not found");
    }

    @Override
    public SargentUser getUserByPosition(String doorId, Integer position) {
        Query query = getCurrentSession()
                .createQuery("select user from " + SargentUser.class.getName() + " as user where doorId = :doorId and position = :position and status != :status");
        query.setString("doorId", doorId);
        query.setInteger("position", position);
        query.setString("status", SargentUserStatus.PENDING.toString());
        List<SargentUser> userList = query.list();
        if (userList != null && !userList.isEmpty()) {
        	SargentUser sargentUser = null;
            // When several non-pending rows share the position, a SYNCHRONIZED one is preferred.
            // For rows DELETED then SYNCHRONIZED the second is returned, and a single row is
            // returned whatever its status.
            if (userList.size()>1 && userList.stream().anyMatch(user -> SargentUserStatus.SYNCHRONIZED.equals(user.getStatus()))) {
            	sargentUser = userList.stream().filter(user -> SargentUserStatus.SYNCHRONIZED.equals(user.getStatus())).collect(Collectors.toList()).get(0);
            }
            if(sargentUser==null)
            	sargentUser = userList.get(0);
            return sargentUser;
        }
        throw new EntityNotFoundDAOException("Sargent User for lock: " + doorId + " with position " + position + " not found");
    }

    @Override
    public List<SargentUser> getUsersById(final String doorId, String userId) {
        Map<String, String> map = new HashMap<>();
        map.put("doorId", doorId);
        map.put("userId", userId);
        List<SargentUser> userList = getByParams(map);
        if (userList != null && !userList.isEmpty()) {
            return userList;
        }
        throw new EntityNotFoundDAOException("Sargent User for lock: " + doorId + " with userId " + userId + " not found");
    }

    @Override
    public List<SargentUser> getUsersInfo(final String doorId, String userId) {
        Session session = getCurrentSession();
        // The left join keeps users that have no UseCount row, and their count value then comes
        // back as null in the constructor expression.
        Query query = session.createQuery("select new SargentUser(user.userId, user.doorId, user.position, usercount.value) " +
                "from " + SargentUser.class.getName() + " as user left join user.useCount usercount where user.doorId = ? and user.userId = ? ");
        query.setString(0, doorId);
        query.setString(1, userId);
        List<SargentUser> userList = query.list();
        if (userList != null && !userList.isEmpty()) {
            return userList;
        }
        throw new EntityNotFoundDAOException("Sargent User for lock: " + doorId + " with userId " + userId + " not found");
    }

    @Override
    public Integer getUsersCount(String doorId) {
        Session session = getCurrentSession();
        Query query = session.createQuery("select count(*) from " + SargentUser.class.getName() +" user " +
                " where user.doorId = ? and user.status = ?");
        query.setString(0, doorId);
        query.setString(1, SargentUserStatus.SYNCHRONIZED.toString());
        // count(*) always yields one Long row, so uniqueResult is not null here. Only SYNCHRONIZED
        // users are counted.
        Long count = (Long)query.uniqueResult();
        return count.intValue();
    }

    @Override
    public boolean hasUser(String doorId, String userId) {
        List<SargentUser> userList = getCurrentSession()
                .createQuery("from " + SargentUser.class.getName() + " where doorId = :doorId and userId=:userId and status in (:status) ")
                .setString("doorId", doorId).setString("userId", userId).setParameterList("status", new SargentUserStatus[]{SargentUserStatus.PENDING, SargentUserStatus.SYNCHRONIZED}).list();
        return userList != null && !userList.isEmpty();
    }

    @Override
    public List<SargentUser> getUsersForExceptionGroup(String doorId, Integer exceptionGroupNumber) {
        List<SargentUser> sargentUsers = getAllUsersForDoor(doorId);
        List<SargentUser> result = new ArrayList<>();
        for (SargentUser user : sargentUsers) {
                // Filtering happens in memory over every user of the door. Users without an
                // exception group are skipped.
                if (user.getExceptionGroup() != null && user.getExceptionGroup().getExceptionGroupNumber().equals(exceptionGroupNumber)) {
                    result.add(user);
                }
        }
        return result;
    }

    @Override
    public List<SargentUser> getAllUsersForDoor(String doorId) {
        Map<String, String> map = new HashMap<>();
        map.put("doorId", doorId);
        // Returns users of every status.
        return getByParams(map);
    }

    @Override
    public Integer getNextAvailablePosition(String doorId, Integer reservedPosition, Integer maxUsers) {
    	// Asks for one position and takes the first. When no slot is free the list is empty and
    	// get(0) throws IndexOutOfBoundsException.
    	return getNextAvailablePosition(doorId, reservedPosition, maxUsers, 1).get(0);
    }

    @Override
    public List<Integer> getNextAvailablePosition(String doorId, Integer reservedPosition, Integer maxUsers, Integer noofpositions ) {
        List<Integer> positions = getUserPositions(doorId);
        // getAvailablePositions assumes the positions are in ascending order, and the query gives
        // no order.
        Collections.sort(positions);
        return getAvailablePositions(positions, maxUsers, noofpositions,reservedPosition, doorId);
    }

    @Override
	public List<Integer> getAvailablePositions(List<Integer> committedPositions, Integer maxPositions,
			Integer requiredPositions, Integer reservedNoOfPosition, String doorId) {
		List<Integer> availablePositions = new ArrayList<>();
		// The loop walks each gap between neighbouring committed positions, using 0 before the
		// first and maxPositions + 1 after the last. For committed [2, 3, 6], max 8, 3 required
		// and reserved 4, it yields 1, skips 4, then yields 5 and 7 and returns [1, 5, 7].
		for (int i = 0; i <= committedPositions.size(); i++) {
			int previous = 0;
			int next = 0;

			if (i == 0) {
				previous = 0;
			} else {
				previous = committedPositions.get(i - 1);
			}
			if (i == committedPositions.size()) {
				next = maxPositions + 1;
			} else {
				next = committedPositions.get(i);
			}

			// Equal neighbours, or a committed value above maxPositions, leave no gap, so nothing
			// is added for that pair.
			while (previous + 1 < next) {
				++previous;
				Integer pos = Integer.valueOf(previous);

				if (!pos.equals(reservedNoOfPosition)) {
					availablePositions.add(pos);
				}
				// The method returns as soon as enough slots are found. Otherwise it returns all
				// the free slots it found, which can be fewer than requiredPositions; a value of
				// zero or less never matches, so every free slot is returned.
				if (availablePositions.size() == requiredPositions) {
					return availablePositions;
				}
			}
		}

		return availablePositions;
	}
    @Override
    public void deleteUsersByDoor(String doorId) {
        Query query = getCurrentSession()
                .createQuery("delete from " + SargentUser.class.getName() + " where doorId = :doorId and status in (:status)");
        query.setString("doorId", doorId);
        query.setParameterList("status", new SargentUserStatus[]{SargentUserStatus.SYNCHRONIZED, SargentUserStatus.DELETED});
        query.executeUpdate();
    }

    @Override
    public List<String> getSargentUserByDoorandType(final String doorId, UserType userType) {
        // Returns the entity id, not userId. userType is compared by its enum name.
        Query query = getCurrentSession().createQuery("Select user.id from " + SargentUser.class.getName() + " as user where user.userType =:userType" +
                " and doorId = :doorId");
        query.setString("userType", userType.name());
        query.setString("doorId", doorId);
        return query.list();
    }

    @Override
    public List<SargentUser> getUsers(final String doorId, final Set<String> userIds) {
        if(userIds.isEmpty()) {
            // With no ids the method runs no query and returns an immutable empty list.
            return Collections.emptyList();
        }

        final int size = userIds.size();
        final List<String> userIdList = new ArrayList<>(userIds);
        final List<SargentUser> sargentUsers = new ArrayList<>(size);
        Session session = getCurrentSession();
        // Ids are queried in slices of at most 1000 per IN list. For 2500 ids the slices are [0,
        // 1000), [1000, 2000) and [2000, 2500).
        for (int i = 0; i < size; i = i + 1000) {
            int end = (i + 1000);
            if (end > size) {
                end = size;
            }
            Criteria criteria = session.createCriteria(SargentUser.class);
            criteria.add(Restrictions.eq("doorId", doorId));
            criteria.add(Restrictions.in("userId", userIdList.subList(i, end)));
            sargentUsers.addAll(criteria.list());
        }
        return sargentUsers;
    }

    @Override
    public Integer getMaxUserPosition(String doorId) {
        Integer maxPosition = 0;
        Query query = getCurrentSession().createQuery("select max(user.position) from " + SargentUser.class.getName() + " as user where doorId = :doorId");
        query.setString("doorId", doorId);
        List<Integer> positions = query.list();
        if (!positions.isEmpty()) {
            maxPosition = positions.get(0);
            // max() over a door with no users yields one null row, which is reported as 0. Users
            // of every status take part in the maximum.
            if (maxPosition == null) {
                return 0;
            }
        }
        return maxPosition;
    }

    private List<Integer> getUserPositions(String doorId) {
        Query query = getCurrentSession()
                .createQuery("select user.position from " + SargentUser.class.getName() + " as user where doorId = :doorId and status in (:status)");
        query.setString("doorId", doorId).setParameterList("status", new SargentUserStatus[]{SargentUserStatus.SYNCHRONIZED, SargentUserStatus.PENDING});
        return query.list();
    }

    @Override
    public List<String> getCommUser(String doorId, List<String> authUserList) {
        Query query = getCurrentSession().createQuery("Select user.id from " + SargentUser.class.getName() +
                " as user where user.userId in (:userIds)" +
                " and user.doorId = :doorId and (user.userType is null or user.userType <> :suspended )");
        query.setParameterList("userIds", authUserList);
        query.setString("doorId", doorId);
        query.setString("suspended", UserType.USERTYPE_SUSPENDED.name());
        return query.list();
    }

    @Override
    public void deleteUseCount(String userId, String doorId) {
        Query query = getCurrentSession().createQuery( "delete from " + UseCount.class.getName() + " where doorId = :doorId and userId = :userId");
        query.setString("doorId", doorId);
        query.setString("userId", userId);
        query.executeUpdate();
    }

    @Override
    public void deleteUseCountByDoor(String doorId) {
        Query query = getCurrentSession().createQuery( "delete from " + UseCount.class.getName() + " where doorId = :doorId");
        query.setString("doorId", doorId);
        query.executeUpdate();
    }

    @Override
    public UseCount saveUseCount(final UseCount object) {
        try {
            // LockAcquisitionException is itself a HibernateException, so it must be caught first
            // to be mapped to LockUnavailableDAOException.
            getCurrentSession().saveOrUpdate(object);
            return object;
        } catch (LockAcquisitionException le) {
            throw new LockUnavailableDAOException("Could not acquire database lock", le);
        } catch (HibernateException e) {
            LOGGER.error("Failed to save object " + object + ", object type " + UseCount.class.getName(), e);
            throw new DAOException("Failed to save object " + object + ", object type " + UseCount.class.getName(), e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<SargentUser> getUsersByUserNumber(final String userId, final String doorId) {
        try {
            Session session = getCurrentSession();
            Criteria criteria = session.createCriteria(SargentUser.class);
            criteria.add(Restrictions.eq("userId", userId));
            criteria.add(Restrictions.eq("doorId", doorId));
            criteria.addOrder(Order.asc("id"));
            // Ordered by entity id. Unlike getUsersById, this returns an empty list when nothing
            // matches.
            return criteria.list();
        } catch (LockAcquisitionException le) {
            throw new LockUnavailableDAOException("Could not acquire database lock", le);
        } catch (HibernateException e) {
            LOGGER.error("Failed to find by params, objects of type " + SargentUser.class.getName(), e);
            throw new DAOException("Failed to find  Sargent User by userId property and doorId property " + SargentUser.class.getName(), e);
        }
    }

    @Override
    public void updateSargentUserSyncStatus(String doorId, Integer position, SargentUserStatus status) {
        Query query = getCurrentSession().createQuery("update " + SargentUser.class.getName() + " set status= :status where doorId = :doorId and position = :position");
        query.setParameter("status", status);
        query.setString("doorId", doorId);
        query.setInteger("position", position);
        // Zero updated rows means no user holds that position on the door, and this is raised as
        // not found.
        int updated = query.executeUpdate();
        if (updated == 0) {
            throw new EntityNotFoundDAOException("Sargent User for lock: " + doorId + " with position " + position + " not found");
        }
    }

    @Override
    public void updateSargentUserSyncStatus(String doorId, SargentUserStatus status) {
        Query query = getCurrentSession().createQuery("update " + SargentUser.class.getName() + " set status= :status where doorId = :doorId");
        query.setParameter("status", status);
        query.setString("doorId", doorId);
        // Every user of the door gets the status. Zero matched rows is not treated as an error.
        query.executeUpdate();
        LOGGER.debug("Sargent User for lock: " + doorId + " updated to " + status.value());
    }

    @Override
    public Integer getUsersCountAccordingToUseCountValue(final String doorId, final Integer value) {
        Query query = getCurrentSession().createQuery("Select count(*) from " + SargentUser.class.getName() + " as user, " + UseCount.class.getName() +
                " as useCount where user.userId = useCount.userId and user.doorId = useCount.doorId and useCount.doorId = :doorId and useCount.value = :value ");
        query.setString("doorId", doorId);
        query.setInteger("value", value);
        List result = query.list();
        if (!result.isEmpty()) {
            return ((Long) result.get(0)).intValue();
        }
        return 0;
    }

    @Override
    @Transactional
    public void updateReaderProxDescriptor(ReaderProxDescriptor updateReaderProxDescriptor) {
        try {
            Session session = getCurrentSession();
            session.saveOrUpdate(updateReaderProxDescriptor);
        } catch (LockAcquisitionException le) {
            throw new LockUnavailableDAOException("Could not acquire database lock", le);
        } catch (HibernateException e) {
            LOGGER.error("Failed to find by params, objects of type " + ReaderProxDescriptor.class.getName(), e);
            throw new DAOException("Failed to find ReaderProxDescriptor data by accessPointId property " + ReaderProxDescriptor.class.getName(), e);
        }
    }

    @Override
    @Transactional
    public ReaderProxDescriptor getReaderProxDescriptor(String doorId) {
        ReaderProxDescriptor readerProxDescriptor = null;
        try {
            Session currentSession = getCurrentSession();
            Criteria criteria = currentSession.createCriteria(ReaderProxDescriptor.class);
            criteria.add(Restrictions.eq("door", doorId));
            // uniqueResult gives null when the door has no descriptor. More than one match raises
            // a HibernateException, which is wrapped as DAOException.
            readerProxDescriptor = (ReaderProxDescriptor) criteria.uniqueResult();
            return readerProxDescriptor;
        } catch (LockAcquisitionException le) {
            throw new LockUnavailableDAOException("Could not acquire database lock", le);
        } catch (HibernateException e) {
            LOGGER.error("Failed to find by params, objects of type " + ReaderProxDescriptor.class.getName(), e);
            throw new DAOException("Failed to find ReaderProxDescriptor data by accessPointId property " + ReaderProxDescriptor.class.getName(), e);
        }
    }

    @Override
    @Transactional
    public void deleteReaderProxDescriptor(String doorId) {
        try {
            // Removes the descriptor that belongs to the given door.
            Query query = getCurrentSession().createQuery("delete from " + ReaderProxDescriptor.class.getName()
                    + " where ipr3_accesspointid = :doorId ");
            query.setString("doorId", doorId);
            query.executeUpdate();
        } catch (LockAcquisitionException le) {
            throw new LockUnavailableDAOException("Could not acquire database lock", le);
        } catch (HibernateException e) {
            LOGGER.error("Failed to find by params, objects of type " + ReaderProxDescriptor.class.getName(), e);
            throw new DAOException("Failed to delete ReaderProxDescriptor data using accessPointId property " + ReaderProxDescriptor.class.getName(), e);
        }
    }

    /**
     * Deletes the users of the door that have the given status.
     */
    @Override
    @Transactional
    public void deletePendingUsers(String doorId, String status) {
        Query query = getCurrentSession()
                .createQuery("delete from " + SargentUser.class.getName() + " as user where doorId = :doorId and status = :status");
        query.setString("doorId", doorId);
        query.setString("status", status);
        // The deleted count is only logged, so deleting zero rows is not an error.
        int deleted = query.executeUpdate();
        LOGGER.debug("Total number of pending users deleted :: " + deleted);
    }
}
