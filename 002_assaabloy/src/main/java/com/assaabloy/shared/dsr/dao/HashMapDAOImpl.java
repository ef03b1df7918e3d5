/*
 * Keeps entities in memory in a HashMap keyed by the string id from getId, implementing the
 * GenericDAO contract without a database. Writes replace entries by key, lookups by id read the
 * map directly, and the query methods scan every stored value. The queries read properties
 * reflectively and compare them with equals. Operations with no in-memory counterpart either do
 * nothing, throw UnsupportedOperationException or return null.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class HashMapDAOImpl<T extends PersistenceBase> implements Serializable, GenericDAO<T> {

	/**
	 * Holds at most one entity per id; a later write with the same id replaces the earlier entity.
	 */
	protected Map<String, T> backingMap = new HashMap<String, T>();
	
	/**
	 * Source of every map key used by the write and delete methods; a subclass can override it to
	 * key entities differently.
	 */
	public String getId(T obj) {
		return obj.getId();
	}
	
	@Override
	public void delete(T object) throws DAOException {
		// Deleting an id that is not stored, or is mapped to null, fails with DAOException instead
		// of being ignored.
		if (backingMap.get(getId(object)) == null) {
			throw new DAOException("Failed to delete " + object + ", object type " + object.getClass().getName());
		}
		backingMap.remove(getId(object));
	}

	@Override
	public T save(T object) throws DAOException {
		// save, saveOrUpdate, update and merge all put by id, so none of them distinguishes a new
		// entity from an existing one.
		backingMap.put(getId(object), object);
		return object;
	}

	@Override
	public T saveOrUpdate(T object) throws DAOException {
		backingMap.put(getId(object), object);
		return object;
	}

	@Override
	public T update(T object) throws DAOException {
		backingMap.put(getId(object), object);
		return object;
	}

	@Override
	public T getById(long id) throws DAOException {
		throw new UnsupportedOperationException("long ID not used");
	}


	@Override
	public T getById(String id) throws DAOException {
		// An absent id raises IdNotFoundDAOException rather than returning null.
		if (backingMap.get(id) == null) {
			throw new IdNotFoundDAOException("Object with id " + id + " does not exist in database.");
		}
		return backingMap.get(id);
	}

	@Override
	public void deleteAllCommunicationEndpoint() throws DAOException {
	}

	@Override
	public void resetAccessPointSystemConfigForAccessPoint(String AccessPointId) {}

	@Override
	public List<T> getAllAsList() throws DAOException {
		// Returns a new list of the current values in HashMap iteration order; changing the list
		// does not touch the map.
		return new LinkedList<>(backingMap.values());
	}

	@Override
	public List<T> getAccessPointsList(String searchTerm, String sortfield, String order, int firstIndex, int limit,List<String> typeFilterList)
			throws DAOException {
		
		// Search term, sort, paging and type filter are all ignored: every stored entity is
		// returned.
		return new LinkedList<>(backingMap.values());
	}

	@Override
	public List<T> getByEqRestriction(String param, Object value) throws DAOException {
		LinkedList<T> tLinkedList = new LinkedList<T>();
		for (T t : backingMap.values()) {
			try {
				// param is a bean property name resolved through getters by commons-beanutils; a
				// missing or failing getter aborts the whole scan with a RuntimeException. value
				// must be non-null because its equals is called.
				Object mappedProperty = PropertyUtils.getProperty(t, param);
				if(value.equals(mappedProperty)) {
					tLinkedList.add(t);
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		return tLinkedList;
	}


	@Override
	public T getUniqueByEqRestriction(String param, Object value) throws DAOException {
		T object = null;
		for (T t : backingMap.values()) {
			try {
				Object mappedProperty = PropertyUtils.getProperty(t, param);
				// There is no early exit, so with several matches the one seen last in HashMap
				// order is returned, and null is returned when none match.
				if(value.equals(mappedProperty)) {
					object = t;
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		return object;
	}


	@Override
	public List<T> getByParams(Map params) throws DAOException {
		List<T> result = new ArrayList<T>();

		for (T obj : backingMap.values()) {
			// An empty params map leaves allFits true, so every entity matches; otherwise the
			// inner loop stops at the first entry that fails.
			boolean allFits = true;
			Object object;
			for (Iterator i = params.entrySet().iterator(); i.hasNext() && allFits; ) {
				object = i.next();
				Map.Entry entry = (Map.Entry) object;
				try {
		            String fieldname = (String) entry.getKey();
		            // Field name "doorId" becomes getter "getDoorId". The getter is looked up with
		            // getDeclaredMethod on the runtime class only, so a getter inherited from a
		            // superclass is not found and counts as a mismatch, like any other reflection
		            // failure.
		            Method method = obj.getClass().getDeclaredMethod("get" + fieldname.substring(0, 1).toUpperCase()
		                    + fieldname.substring(1));
		            Object fieldValue = method.invoke(obj);
					if (!fieldValue.equals(entry.getValue())) {
						allFits = false;
					}
				} catch (IllegalAccessException e) {
					allFits = false;
				} catch (InvocationTargetException e) {
					allFits = false;
				} catch (NoSuchMethodException e) {
					allFits = false;
				}
			}
			if (allFits) {
				result.add(obj);
			}
		}

		return result;
	}

	@Override
	public T merge(T object) throws DAOException {
		backingMap.put(getId(object), object);
		return object;
	}

	@Override
	public List<T> getByInRestriction(String param, List<String> value) throws DAOException {
		// This lookup and the ones below it have no in-memory version and return null, not an
		// empty list.
		return null;
	}
	
	@Override
	public List<Integer> getNextAvailablePosition(String AccesspointId, Integer allocated_positions,
	Integer max_positions, Integer number_of_positions) {
		return null;
	}
	
	@Override
	public List<Integer> getAvailablePositions(List<Integer> committedPositionList, Integer maxPosition,
	Integer txn_positions, Integer num_positions, String accesspointId) {
		return null;
	}

	@Override
	public List<T> getAccessPointsList(String searchTerm) throws DAOException {
		return null;
	}

	@Override
	public List<T> getByParamsOnTwoColumns(Map<Object, Object> params) {
		return null;
	}

	@Override
	public T getUniqueByEqRestrictionForAlarm(String param, Object value,String param1, Object value1) throws DAOException {
		return null;
	}

}
