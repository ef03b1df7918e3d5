/*
 * Implements every GenericDAO operation for one entity class, which the subclass passes to the
 * constructor, on the session bound to the current transaction. A session factory must be set
 * before any querying method runs, since they all reach the session through getCurrentSession.
 * Lookups build Criteria queries on the entity class by property name. Many methods rethrow
 * HibernateException through failure as a logged DAOException. The SQL deletes, getAllAsList, the
 * access-point listing and getNextAvailablePosition's query let it pass unchanged.
 * getNextAvailablePosition reads the taken positions and passes them to getAvailablePositions,
 * which only calculates.
 */
package com.assaabloy.shared.dsr.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * GenericDAO on a Hibernate 3 SessionFactory. Every public method runs in a Spring transaction
 * (joining the caller's one when there is one), so getCurrentSession() always finds the session
 * bound to that transaction.
 */
@Transactional
public abstract class HibernateDAOImpl<T> implements GenericDAO<T> {

	private static final Logger LOGGER = LogManager.getLogger(HibernateDAOImpl.class);

	/**
	 * The entity class used for every query and get, and named in error messages.
	 */
	private final Class<T> type;

	/**
	 * Set through the setter after construction. getCurrentSession throws while it is still null.
	 */
	private SessionFactory sessionFactory;

	public HibernateDAOImpl(Class<T> type) {
		this.type = type;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	protected Session getCurrentSession() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * Returns rather than throws, so callers write throw failure(...) and the compiler sees the
	 * branch end. The message reads, for example, "Failed to save, objects of type" followed by
	 * the class name, and it is logged with the cause.
	 */
	private DAOException failure(String what, HibernateException e) {
		LOGGER.error("Failed to " + what + ", objects of type " + type.getName(), e);
		return new DAOException("Failed to " + what + ", objects of type " + type.getName(), e);
	}

	@Override
	public void delete(T object) throws DAOException {
		try {
			getCurrentSession().delete(object);
		} catch (HibernateException e) {
			throw failure("delete", e);
		}
	}

	@Override
	public T save(T object) throws DAOException {
		try {
			// Returns the argument itself, not the identifier that Session.save gives back.
			getCurrentSession().save(object);
			return object;
		} catch (HibernateException e) {
			throw failure("save", e);
		}
	}

	@Override
	public T saveOrUpdate(T object) throws DAOException {
		try {
			getCurrentSession().saveOrUpdate(object);
			return object;
		} catch (HibernateException e) {
			throw failure("save or update", e);
		}
	}

	@Override
	public T update(T object) throws DAOException {
		try {
			getCurrentSession().update(object);
			return object;
		} catch (HibernateException e) {
			throw failure("update", e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T merge(T object) throws DAOException {
		try {
			// merge returns the persistent copy and leaves the argument detached, so callers must
			// use the result.
			return (T) getCurrentSession().merge(object);
		} catch (HibernateException e) {
			throw failure("merge", e);
		}
	}

	@Override
	public T getById(long id) throws DAOException {
		// The id is boxed to Long for the identifier, and 42 becomes "42" for the not-found
		// message.
		return getById(Long.valueOf(id), String.valueOf(id));
	}

	@Override
	public T getById(String id) throws DAOException {
		return getById((Serializable) id, id);
	}

	@SuppressWarnings("unchecked")
	private T getById(Serializable id, String idText) {
		T object;
		try {
			// Session.get yields null for a missing row instead of throwing, hence the check
			// below.
			object = (T) getCurrentSession().get(type, id);
		} catch (HibernateException e) {
			throw failure("get by id", e);
		}
		if (object == null) {
			throw new IdNotFoundDAOException(idText, type);
		}
		return object;
	}

	@Override
	public void deleteAllCommunicationEndpoint() throws DAOException {
		// The native SQL deletes every endpoint row whatever T is, without touching entities
		// already loaded in the session.
		getCurrentSession().createSQLQuery("delete from assaabloy_core_communicationendpoint").executeUpdate();
	}

	@Override
	public void resetAccessPointSystemConfigForAccessPoint(String accessPointId) {
		// The id is bound as a named parameter rather than joined into the SQL text.
		getCurrentSession().createSQLQuery("delete from assaabloy_core_accesspointsystemconfig where dsr_accesspoint_id = :accessPointId")
				.setString("accessPointId", accessPointId).executeUpdate();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> getAllAsList() throws DAOException {
		return getCurrentSession().createCriteria(type).list();
	}

	/**
	 * The search term matches any part of the id, ignoring case; the type filter names door type
	 * ids. A limit of 0 leaves the page unlimited.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<T> getAccessPointsList(String searchTerm, String sortfield, String order, int firstIndex, int limit,
			List<String> typeFilterList) throws DAOException {
		Criteria criteria = getCurrentSession().createCriteria(type);
		if (StringUtils.isNotEmpty(searchTerm)) {
			// MatchMode.ANYWHERE wraps the term in wildcards, so "ab" matches an id "xAbY".
			criteria.add(Restrictions.ilike("id", searchTerm, MatchMode.ANYWHERE));
		}
		if (typeFilterList != null && !typeFilterList.isEmpty()) {
			// The alias joins the doorType association so that its doorTypeId can be filtered on.
			criteria.createAlias("doorType", "doorType").add(Restrictions.in("doorType.doorTypeId", typeFilterList));
		}
		if (StringUtils.isNotEmpty(sortfield)) {
			// Any order other than desc (ignoring case), including null, sorts ascending.
			criteria.addOrder("desc".equalsIgnoreCase(order) ? Order.desc(sortfield) : Order.asc(sortfield));
		}
		// The offset is zero-based: firstIndex 20 with limit 10 returns the 21st to 30th rows.
		criteria.setFirstResult(firstIndex);
		if (limit > 0) {
			criteria.setMaxResults(limit);
		}
		return criteria.list();
	}

	@Override
	public List<T> getAccessPointsList(String searchTerm) throws DAOException {
		// No sort, no paging and no type filter, so every match is returned. An empty or null term
		// adds no restriction and matches all rows.
		return getAccessPointsList(searchTerm, null, null, 0, 0, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> getByEqRestriction(String param, Object value) throws DAOException {
		try {
			return getCurrentSession().createCriteria(type).add(Restrictions.eq(param, value)).list();
		} catch (HibernateException e) {
			throw failure("search by equals restriction", e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getUniqueByEqRestriction(String param, Object value) throws DAOException {
		try {
			// uniqueResult gives null when no row matches and throws when more than one does,
			// which is wrapped as a DAOException.
			return (T) getCurrentSession().createCriteria(type).add(Restrictions.eq(param, value)).uniqueResult();
		} catch (HibernateException e) {
			throw failure("search unique by equals restriction", e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getUniqueByEqRestrictionForAlarm(String param, Object value, String param1, Object value1) throws DAOException {
		try {
			return (T) getCurrentSession().createCriteria(type).add(Restrictions.eq(param, value))
					.add(Restrictions.eq(param1, value1)).uniqueResult();
		} catch (HibernateException e) {
			throw failure("search unique by two equals restrictions", e);
		}
	}

	/**
	 * Each entry is a property name and the value it must equal; a null value means the property is
	 * null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<T> getByParams(Map params) throws DAOException {
		try {
			Criteria criteria = getCurrentSession().createCriteria(type);
			for (Object object : params.entrySet()) {
				Map.Entry entry = (Map.Entry) object;
				String property = entry.getKey().toString();
				// In SQL an equality test against null matches no row, hence isNull. For example,
				// {doorId=A1, position=null} gives doorId = 'A1' and position is null.
				criteria.add(entry.getValue() == null ? Restrictions.isNull(property) : Restrictions.eq(property, entry.getValue()));
			}
			return criteria.list();
		} catch (HibernateException e) {
			throw failure("find by params", e);
		}
	}

	@Override
	public List<T> getByParamsOnTwoColumns(Map<Object, Object> params) {
		// This is the same query as getByParams, and nothing limits the map to two entries.
		return getByParams(params);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> getByInRestriction(String param, List<String> value) throws DAOException {
		// An empty in-list has no valid SQL form, so the query is skipped and an empty list is
		// returned.
		if (value.isEmpty()) {
			return new ArrayList<T>();
		}
		try {
			return getCurrentSession().createCriteria(type).add(Restrictions.in(param, value)).list();
		} catch (HibernateException e) {
			throw failure("search by in restriction", e);
		}
	}

	/**
	 * Positions held by the entities of one access point (properties doorId and position).
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Integer> getNextAvailablePosition(String accessPointId, Integer reservedPosition, Integer maxPositions,
			Integer numberOfPositions) {
		// The result is copied into an ArrayList so it can be sorted in place.
		List<Integer> positions = new ArrayList<Integer>(getCurrentSession().createCriteria(type)
				.add(Restrictions.eq("doorId", accessPointId)).setProjection(Projections.property("position")).list());
		Collections.sort(positions);
		return getAvailablePositions(positions, maxPositions, numberOfPositions, reservedPosition, accessPointId);
	}

	/**
	 * Free positions from 1 to maxPosition in ascending order, never the reserved one, at most
	 * requiredPositions of them (all of them when requiredPositions is 0).
	 */
	@Override
	public List<Integer> getAvailablePositions(List<Integer> committedPositionList, Integer maxPosition,
			Integer requiredPositions, Integer reservedPosition, String accessPointId) {
		List<Integer> available = new ArrayList<Integer>();
		// A requiredPositions of 0 removes the count stop. For example, with committed [1, 2, 4],
		// max 6, reserved 3 and required 1: 1 and 2 are committed, 3 is reserved, 4 is committed
		// and 5 is taken. The list then holds one entry, so the loop stops with [5].
		for (int position = 1; position <= maxPosition && (requiredPositions == 0 || available.size() != requiredPositions); position++) {
			// contains boxes position and compares with equals. equals returns false for a null
			// reservedPosition, so null reserves nothing.
			if (!committedPositionList.contains(position) && !Integer.valueOf(position).equals(reservedPosition)) {
				available.add(position);
			}
		}
		return available;
	}
}
