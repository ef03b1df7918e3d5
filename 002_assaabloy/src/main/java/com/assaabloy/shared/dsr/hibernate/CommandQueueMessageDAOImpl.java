/*
 * Hibernate data access for a per-access-point command queue. Messages get an increasing index
 * from getMessageIndex and are read back ordered by phase, then by that index. They are removed by
 * id, by command type, by phase, or in bulk. The index counter is a static AtomicLong shared by
 * every instance and seeded from the highest stored id. Several delete queries keep rows whose ota
 * flag is true, while purgeQueueMessagesBeforeRemovingAccessPoint,
 * purgeQueueMessageForAccesspoint, removeMessage and the truncating purgeQueueMessages also remove
 * them.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.CommandQueueMessageDAO;
import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;
import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.jdbc.Work;

public class CommandQueueMessageDAOImpl extends HibernateDAOImpl<CommandQueueMessage> implements CommandQueueMessageDAO {

	/**
	 * Every 1000th save flushes and clears the session, bounding its first-level cache; with 2500
	 * messages, flushes follow the 1000th and 2000th, and the last 500 wait for the session's next
	 * flush.
	 */
	private static final int QUEUE_COMMIT_BATCH_SIZE = 1000;

	private static final String ACCESS_POINT_ID = "accessPointId";

	private static final String HOUSE_KEEPING = "houseKeeping";
	
	private static final String COMMAND_TYPE = "commandType";
	
	/**
	 * Named parameter bound to true in the purge queries, so "qu.ota != :ota" keeps OTA messages
	 * in the queue.
	 */
	private static final String OTA_COMMAND = "ota";
	
	/**
	 * Map from access point id to a map of id to command; written by storeMessage.
	 */
	ConcurrentHashMap<String, ConcurrentHashMap<Long, AccessPointCommand>> cache = new ConcurrentHashMap<>();

	/**
	 * Public and static, so the counter is shared by every instance; 0 means it has not been
	 * seeded yet.
	 */
	public static AtomicLong messageIndex = new AtomicLong(0);

	public CommandQueueMessageDAOImpl() {
		super(CommandQueueMessage.class);
	}

	private static final String PHASE = "phase";
	
	private static final Logger LOGGER = LogManager.getLogger(CallbackEndpoint.class);

	@Override
	public long getMessageIndex() {
		// Once the counter is nonzero, the query is skipped; compareAndSet(0, max) lets only the
		// first seed apply, so a thread that loses the race does not overwrite values already
		// handed out. Example: max id 57 seeds 57 and the first call returns 58; an empty table
		// leaves 0, so the first call returns 1.
		if (messageIndex.get() == 0) {
			synchronized (CommandQueueMessageDAOImpl.class) {
				Query query = getCurrentSession().createQuery("select max(qu.id) from " + CommandQueueMessage.class.getName() + " as qu");
				List<Long> messageIndices = query.list();
				if (!messageIndices.isEmpty()) {
					Long messageIndex = messageIndices.get(0);
					if (messageIndex != null) {
						CommandQueueMessageDAOImpl.messageIndex.compareAndSet(0, messageIndex);
					}
				}
			}
		}
		return CommandQueueMessageDAOImpl.messageIndex.incrementAndGet();
	}

	@Override
	public boolean hasMessages(String accessPointId, boolean includeHousekeeping) {

		Query query;
		// When includeHousekeeping is true, any message counts; otherwise only messages with
		// houseKeeping false count.
		if (includeHousekeeping) {
			query = getCurrentSession()
					.createQuery("select qu.id from " + CommandQueueMessage.class.getName() + " as qu where qu.accessPointId = :accessPointId");
		} else {
			query = getCurrentSession()
					.createQuery("select qu.id from " + CommandQueueMessage.class.getName()
							+ " as qu where qu.accessPointId = :accessPointId and qu.houseKeeping = :houseKeeping");
			// This branch runs only when includeHousekeeping is false, so false is the value
			// bound.
			query.setBoolean(HOUSE_KEEPING, includeHousekeeping);
		}
		query.setString(ACCESS_POINT_ID, accessPointId);
		// Only existence matters, so at most one id is fetched.
		query.setMaxResults(1);

		return !query.list().isEmpty();
	}

	@Override
	public boolean purgeQueueMessages(String accessPointId) {
		// Removes the access point's non-OTA messages and reports whether any row was deleted.
		String deleteQuery = new StringBuilder("delete from ").append(CommandQueueMessage.class.getName()).append(" qu where qu.accessPointId = :accessPointId")
		                                                      .append(" and  qu.ota != :ota ").toString();
		Query query = getCurrentSession().createQuery(deleteQuery);
		query.setString(ACCESS_POINT_ID, accessPointId);
		query.setBoolean(OTA_COMMAND, true);
		int count = query.executeUpdate();
		return count > 0;
	}

	@Override
	public boolean purgeQueueMessagesBeforeRemovingAccessPoint(String accessPointId) {
		// No ota filter is applied, so OTA messages are deleted as well.
		String deleteQuery = "delete from " + CommandQueueMessage.class.getName() + " qu where qu.accessPointId = :accessPointId";
		Query query = getCurrentSession().createQuery(deleteQuery);
		query.setString(ACCESS_POINT_ID, accessPointId);
		int count = query.executeUpdate();
		return count > 0;
	}

	@Override
	public boolean purgeQueueMessages(String accessPointId, CommandType commandType) {
		String deleteQuery = new StringBuilder("delete from ").append(CommandQueueMessage.class.getName())
				.append(" qu where qu.accessPointId = :accessPointId and qu.commandType = :commandType").append(" and  qu.ota != :ota ").toString();
		Query query = getCurrentSession().createQuery(deleteQuery);
		query.setString(ACCESS_POINT_ID, accessPointId);
		// The command type is bound as its toString() text, as in changePhase and
		// purgeQueueMessageForAccesspoint.
		query.setString(COMMAND_TYPE, commandType.toString());		
		query.setBoolean(OTA_COMMAND, true);
		int count = query.executeUpdate();
		return count > 0;
	}
	
	@Override
	public boolean purgeQueueMessageForAccesspoint(String accessPointId, CommandType commandType) {
		// Same filter as the overload above, but without the ota condition, so OTA messages of
		// this type are deleted too.
		String deleteQuery = "delete from " + CommandQueueMessage.class.getName()
				+ " qu where qu.accessPointId = :accessPointId and qu.commandType = :commandType";
		Query query = getCurrentSession().createQuery(deleteQuery);
		query.setString(ACCESS_POINT_ID, accessPointId);
		query.setString(COMMAND_TYPE, commandType.toString());
		int count = query.executeUpdate();
		return count > 0;
	}

	/*
	 * If isCommandTypesExcluded is true its removes all commands from queue except command types provided in commandtypes isCommandTypesExcluded is false removes only
	 * the commands which are in commandTypes list.
	 */
	@Override
	public boolean purgeQueueMessagesForSomeCommands(String accessPointId, List<CommandType> commandTypes, boolean isCommandTypesExcluded) {
		String deleteQuery = null;
		// A null or empty accessPointId widens the delete to every access point; e.g.
		// isCommandTypesExcluded true with [REMOVE_USER] deletes every non-OTA message of any
		// other type.
		if (StringUtils.isEmpty(accessPointId)) {
			deleteQuery = "delete from " + CommandQueueMessage.class.getName()
					+ (" qu where qu.commandType "
							+ (isCommandTypesExcluded ? "not" : "") + " in (:commandTypes) ")
			+ " and  qu.ota != :ota ";
		} else {
			deleteQuery = "delete from " + CommandQueueMessage.class.getName()
					+ (" qu where qu.accessPointId = :accessPointId and qu.commandType " + (isCommandTypesExcluded ? " not" : "") + " in (:commandTypes) ")
					+ " and  qu.ota != :ota ";
		}
		Query query = getCurrentSession().createQuery(deleteQuery);
		// The parameter is bound under the same test that added its placeholder; Hibernate rejects
		// binding a name the query lacks.
		if (!StringUtils.isEmpty(accessPointId)) {
			query.setString(ACCESS_POINT_ID, accessPointId);
		}
		query.setBoolean(OTA_COMMAND, true);
		// setParameterList expands the list into the IN clause.
		query.setParameterList("commandTypes", commandTypes);
		int count = query.executeUpdate();
		return count > 0;
	}

	@Override
	public boolean purgeQueueMessages() {
		// doWork hands over the session's JDBC connection, so the statement is plain SQL on the
		// physical table rather than HQL on the mapped entity.
		getCurrentSession().doWork(new Work() {
			@Override
			public void execute(Connection connection) throws SQLException {
				// try-with-resources closes the statement whether the truncate succeeds or throws.
				try (Statement statement = connection.createStatement()) {
					// This is the STORAGE-prefixed queue table. It runs as raw SQL outside the
					// session and removes OTA messages as well. A failure is rethrown to the caller.
					statement.executeUpdate("truncate table assaabloy_core_command_queue_message");
				} catch (Exception e) {
					LOGGER.error("Unable to close the statement : " + e.getMessage());
					throw e;
				}
			}
		});
		// Reached only when the truncate did not throw, so the result does not reflect how many
		// rows were removed.
		return true;
	}

	@Override
	public void saveMessages(List<CommandQueueMessage> commandQueueMessages) {
		Session session = getCurrentSession();

		// Starting at 1 makes the flush fall after the 1000th, 2000th and later saves rather than
		// after the first.
		int count = 1;
		for (CommandQueueMessage commandQueueMessage : commandQueueMessages) {
			// Each message takes the next counter value before saving, so the list order becomes
			// queue order within a phase.
			commandQueueMessage.setMessageIndex(getMessageIndex());
			session.save(commandQueueMessage);
			if ((count % QUEUE_COMMIT_BATCH_SIZE) == 0) {
				session.flush();
				session.clear();
			}
			count++;
		}
	}

	@Override
	public void saveorUpdateMessages(List<CommandQueueMessage> commandQueueMessages) {
		Session session = getCurrentSession();
		int count = 1;
		for (CommandQueueMessage commandQueueMessage : commandQueueMessages) {
			// Only EMERGENCY messages are written; messages in other phases are not saved here,
			// though they still advance the batch counter below.
			if (commandQueueMessage.getPhase().equals(Phase.EMERGENCY)) {
				// An EMERGENCY message already queued for the access point keeps its row and
				// index, and only its payload is replaced; otherwise the new message is saved with
				// a fresh index.
				CommandQueueMessage oldCommandQueueMessage = getQueueMessage(commandQueueMessage.getAccessPointId(), commandQueueMessage.getPhase(), session);
				if (oldCommandQueueMessage == null) {
					commandQueueMessage.setMessageIndex(getMessageIndex());
					session.save(commandQueueMessage);
				} else {
					oldCommandQueueMessage.setMessage(commandQueueMessage.getMessage());
					session.saveOrUpdate(oldCommandQueueMessage);

				}
			}
			if ((count % QUEUE_COMMIT_BATCH_SIZE) == 0) {
				session.flush();
				session.clear();
			}
			count++;
		}

	}

	@Override
	public CommandQueueMessage getQueueMessage(String accessPointId, Phase phase, Session session) {
		// uniqueResult returns null when nothing matches and throws a HibernateException when
		// several rows match; either exception is logged and rethrown as DAOException.
		try {
			Criteria criteria = session.createCriteria(CommandQueueMessage.class);
			criteria.add(Restrictions.eq(ACCESS_POINT_ID, accessPointId));
			criteria.add(Restrictions.eq(PHASE, phase));
			criteria.addOrder(Order.asc("id"));
			return (CommandQueueMessage) criteria.uniqueResult();
		} catch (HibernateException e) {
			LOGGER.error("Failed to search by equals restriction, objects of type " + Door.class.getName(), e);
			throw new DAOException("Failed to search by equals restriction, objects of type " + Door.class.getName(), e);
		}
	}

	@Override
	public void removeMessage(Long messageIndex) {
		// Matches qu.id, not qu.messageIndex, and has no ota filter.
		String deleteQuery = "delete from " + CommandQueueMessage.class.getName() + " qu where qu.id = :messageId";
		Query query = getCurrentSession().createQuery(deleteQuery);
		query.setLong("messageId", messageIndex);
		query.executeUpdate();

	}

	@Override
	public void updateRetryCount(Long messageId) {
		// The increment happens inside the database in one bulk update; entities already loaded in
		// the session keep their old retryCount.
		String updateQuery = "update " + CommandQueueMessage.class.getName() + " qu set qu.retryCount = (qu.retryCount+1) where qu.id = :messageId";
		Query query = getCurrentSession().createQuery(updateQuery);
		query.setLong("messageId", messageId);
		query.executeUpdate();
	}

	@Override
	public boolean isAccessPointScheduledForHouseKeeping(String accessPointId) {
		// True when the access point has at least one housekeeping message queued.
		Query query = getCurrentSession().createQuery("select qu.id from " + CommandQueueMessage.class.getName()
				+ " as qu where qu.accessPointId = :accessPointId" + " and qu.houseKeeping = :houseKeeping");
		query.setBoolean(HOUSE_KEEPING, true);
		query.setString(ACCESS_POINT_ID, accessPointId);
		query.setMaxResults(1);
		return !query.list().isEmpty();
	}

	@Override
	public void purgeQueueMessagesWithPhase(String accessPointId, Phase phase) {
		String deleteQuery = "delete from " + CommandQueueMessage.class.getName()
				+ " qu where qu.accessPointId = :accessPointId and qu.phase = :phase" + " and qu.ota != :ota";
		Query query = getCurrentSession().createQuery(deleteQuery);
		query.setString(ACCESS_POINT_ID, accessPointId);
		// The phase is bound as its integer phase(), whereas getQueueMessage compares the Phase
		// object itself.
		query.setInteger(PHASE, phase.phase());
		query.setBoolean(OTA_COMMAND, true);	
		query.executeUpdate();

	}

	@Override
	public CommandQueueMessage getNextQueueMessage(String accessPointId) {
		// Returns the head of the queue, or null when the access point has no messages.
		List<CommandQueueMessage> nextQueueMessage = getNextQueueMessage(accessPointId, 1);
		if (!nextQueueMessage.isEmpty()) {
			return nextQueueMessage.get(0);
		}
		return null;
	}

	@Override
	public List<CommandQueueMessage> getNextQueueMessage(String accessPointId, int maxResults) {
		// Lower phase values come first, then lower messageIndex; e.g. index 90 in the lower phase
		// comes before index 5 in a higher one.
		Query query = getCurrentSession().createQuery("select qu from " + CommandQueueMessage.class.getName()
				+ " as qu where qu.accessPointId = :accessPointId order by  qu.phase asc, qu.messageIndex asc");
		query.setMaxResults(maxResults);
		query.setString(ACCESS_POINT_ID, accessPointId);
		List<CommandQueueMessage> results = query.list();
		return results;
	}
	
	@Override
	public List<CommandQueueMessage> getNextQueueMessage(CommandType commandType, String accessPointId, int maxResults) {
		Query query = getCurrentSession().createQuery("select qu from " + CommandQueueMessage.class.getName()
				+ " as qu where qu.commandType=:commandType and qu.accessPointId = :accessPointId"
				+ " order by  qu.phase asc, qu.messageIndex asc");
		// The enum is bound directly here, unlike the string binding used for commandType in the
		// delete and update queries.
		query.setParameter("commandType", commandType);
		query.setString(ACCESS_POINT_ID, accessPointId);
		query.setMaxResults(maxResults);
		return query.list();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getReadyAccessPoints(CommandType commandType, String accessPointId) {
		// Native SQL on the STORAGE-prefixed tables. It returns distinct access point ids whose
		// door type equals the fixed id and that are not connected, that have a queued message of
		// the given type, and that have no queued REMOVE_USER message.
		return getCurrentSession()
				.createSQLQuery(
						"select distinct(dsr_id) from assaabloy_core_accesspoint ap join assaabloy_core_command_queue_message q on q.dsr_accesspointid=ap.dsr_id where ap.dsr_doortypeid=:doortype and dsr_connected=:connected and q.dsr_commandtype=:commandtype and dsr_accesspointid not in (select dsr_accesspointid from assaabloy_core_command_queue_message where dsr_commandtype=:commandtype1 )")
				.setParameter("doortype", "10DB8041-403D-45AA-BD6E-ADD3CC9DE58A").setParameter("commandtype", commandType.name())
				.setParameter("commandtype1", CommandType.REMOVE_USER.name()).setParameter("connected", Boolean.FALSE)

				.list();
	}	

	/**
	 * Creates the inner map the first time an access point is seen, then maps id to command,
	 * replacing any earlier command stored under the same id.
	 */
	private void storeMessage(AccessPointCommand command, Long id, String accessPointId) {
		ConcurrentHashMap<Long, AccessPointCommand> apmap = null;
		if ((apmap = cache.get(accessPointId)) == null) {
			apmap = new ConcurrentHashMap<>();
			cache.put(accessPointId, apmap);
		}
		apmap.put(id, command);
	}	

	@Override
	public boolean isAlreadyCommandExists(String accessPointId, List<CommandType> command, Phase phase, Boolean housekeeping) {
		// A null phase or housekeeping value drops that condition, so null means any.
		StringBuilder whereClause = new StringBuilder(" as qu where qu.accessPointId = :accessPointId and qu.commandType IN(:commandType)");
		if(phase != null) {
			whereClause.append(" and qu.phase = :phase");
		}
		if(housekeeping != null) {
			whereClause.append(" and qu.houseKeeping = :houseKeeping");
		}
		Query query = getCurrentSession().createQuery("select qu.id from " + CommandQueueMessage.class.getName() + whereClause.toString());
		query.setString(ACCESS_POINT_ID, accessPointId);
		query.setParameterList("commandType", command);
		// These bindings repeat the null tests used to build the clause, so each placeholder is
		// bound exactly when it exists.
		if(phase != null) {
			query.setInteger("phase", phase.phase());
		}
		if(housekeeping != null) {
			query.setBoolean(HOUSE_KEEPING, housekeeping);
		}
		query.setMaxResults(1);
		return !query.list().isEmpty();
	}	
	
	@Override
	public void changePhase(String accessPointId, CommandType command, Phase phase) {
		// Moves every message of this type for the access point to the new phase, OTA ones
		// included; their messageIndex values stay, so their relative order within the new phase
		// is kept.
		String whereClause = " qu set qu.phase = :phase where qu.accessPointId = :accessPointId and qu.commandType = :commandType ";
		Query query = getCurrentSession().createQuery("update  " + CommandQueueMessage.class.getName() + whereClause);
		query.setString(ACCESS_POINT_ID, accessPointId);
		query.setString(COMMAND_TYPE, command.toString());
		query.setInteger("phase", phase.phase());
		query.executeUpdate();
	}
	
}
