/*
 * Sets out the persistence contract that the DAOs share: writing and deleting one entity, lookup
 * by id, property-based queries, two SQL-level resets, and free-position calculation.
 * HibernateDAOImpl implements it on a Hibernate session. DAOException is unchecked, so the throws
 * clauses document failures without forcing callers to catch them.
 */
package com.assaabloy.shared.dsr.dao;

import java.util.List;
import java.util.Map;

/**
 * Persistence operations shared by every DAO. Entities are keyed by a String id or a long id,
 * depending on the entity.
 */
public interface GenericDAO<T> {

	void delete(T object) throws DAOException;

	T save(T object) throws DAOException;

	T saveOrUpdate(T object) throws DAOException;

	T update(T object) throws DAOException;

	/**
	 * In HibernateDAOImpl both id lookups throw IdNotFoundDAOException instead of returning null.
	 */
	T getById(long id) throws DAOException;

	T getById(String id) throws DAOException;

	void deleteAllCommunicationEndpoint() throws DAOException;

	void resetAccessPointSystemConfigForAccessPoint(String accessPointId);

	List<T> getAllAsList() throws DAOException;

	List<T> getAccessPointsList(String searchTerm, String sortfield, String order, int firstIndex, int limit,
			List<String> typeFilterList) throws DAOException;

	List<T> getAccessPointsList(String searchTerm) throws DAOException;

	List<T> getByEqRestriction(String param, Object value) throws DAOException;

	T getUniqueByEqRestriction(String param, Object value) throws DAOException;

	/**
	 * The map is raw: keys are property names and values are what those properties must equal.
	 */
	List<T> getByParams(Map params) throws DAOException;

	T merge(T object) throws DAOException;

	List<T> getByInRestriction(String param, List<String> value) throws DAOException;

	List<Integer> getNextAvailablePosition(String accessPointId, Integer reservedPosition, Integer maxPositions,
			Integer numberOfPositions);

	List<Integer> getAvailablePositions(List<Integer> committedPositionList, Integer maxPosition,
			Integer requiredPositions, Integer reservedPosition, String accessPointId);

	List<T> getByParamsOnTwoColumns(Map<Object, Object> params);

	T getUniqueByEqRestrictionForAlarm(String param, Object value, String param1, Object value1) throws DAOException;
}
