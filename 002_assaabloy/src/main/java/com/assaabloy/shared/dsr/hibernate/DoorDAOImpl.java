/*
 * Reads and writes door records through the current Hibernate session, mixing HQL queries on the
 * Door entity, helpers inherited from HibernateDAOImpl, and native SQL deletes. Lookup methods
 * return ids, maps or single doors: the sync status and door type lookups throw
 * IdNotFoundDAOException when no row matches, while the IP lookup returns null. Bulk methods save
 * or update entities in chunks of 1000, flushing and clearing the shared session between chunks.
 * Unregistering deletes dependent rows of confirmed access points before the access points
 * themselves, because those child deletes find their rows by joining to the access points.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.DoorDAO;
import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;
import com.assaabloy.shared.dsr.dao.IdNotFoundDAOException;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.transaction.annotation.Transactional;

public class DoorDAOImpl extends HibernateDAOImpl< Door > implements DoorDAO {

	/**
	 * Binds the inherited generic helpers, such as getByEqRestriction and getByInRestriction, to
	 * the Door entity class.
	 */
	public DoorDAOImpl() {
		super( Door.class );
	}

	@Override
	public List<Door> allOfType( DoorType doorType ) {
		return getByEqRestriction( "doorType", doorType );
	}

	@Override
	public List<String> getDoorIdList( boolean confirmed) {

		// Filters through the inherited map-based query with the single key confirmed, then keeps
		// only each door's id, in the order the doors came back.
		Map<String,Boolean> params = new HashMap<String,Boolean>();
		params.put( "confirmed", confirmed );
		List<Door> doorList = getByParams( params );
		List<String> idList = new ArrayList<String>();

		for ( Door door : doorList ) {
			idList.add( door.getId() );
		}
		return idList;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> getAccessPointsTriggeredForHouseKeeping( long repeatInterval, int maxNumberOfAccessPoints ) {
		// The cutoff is now minus repeatInterval in milliseconds; with repeatInterval 3600000, a
		// door qualifies only if its last housekeeping was more than one hour ago.
		Calendar calendar = new GregorianCalendar();
		long currentTime = calendar.getTimeInMillis();
		long tresholdTime = currentTime - repeatInterval;
		calendar.setTimeInMillis( tresholdTime );

		// Eligible doors are confirmed, connected and in none of the four excluded sync states;
		// sorting oldest housekeeping first means that when maxNumberOfAccessPoints cuts the list,
		// the most overdue doors are the ones kept.
		Query query = getCurrentSession().createQuery( "select door.id from " + Door.class.getName()
				+ " as door where door.confirmed = :confirmed and door.connected = :connected " + "and door.synchStatus <> :disabledStatus "
				+ "and door.synchStatus <> :outOfSyncStatus " + "and door.synchStatus <> :outOfSyncStatusInternal " + "and door.synchStatus <> :outOfSyncStatusComm "
				+ "and door.timeOfLastHouseKeeping < :timeOfLastHouseKeeping order by door.timeOfLastHouseKeeping asc" );
		query.setBoolean( "confirmed", true );
		query.setBoolean( "connected", true );
		// Statuses are bound as their enum names, so each comparison is against the name string.
		query.setString( "disabledStatus", SynchronizationStatus.DISABLED.name() );
		query.setString( "outOfSyncStatus", SynchronizationStatus.OUT_OF_SYNC.name() );
		query.setString( "outOfSyncStatusInternal", SynchronizationStatus.OUT_OF_SYNC_INTERNAL.name() );
		query.setString( "outOfSyncStatusComm", SynchronizationStatus.OUT_OF_SYNC_COMM.name() );
		query.setCalendar( "timeOfLastHouseKeeping", calendar );
		query.setMaxResults( maxNumberOfAccessPoints );

		return query.list();
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public SynchronizationStatus getSyncStatus( String doorId ) {

		Query query = getCurrentSession().
				createQuery("select door.id, door.synchStatus from "+ Door.class.getName() +" as door" +
						" where door.id = :doorId");

		query.setString("doorId", doorId);

		// throws if the door does not exist
		List<Object[]> results = query.list();
		if (results.isEmpty()) {
			// String.valueOf turns a null id into the text null in the exception message instead
			// of failing while building it.
			throw new IdNotFoundDAOException(String.valueOf(doorId), Door.class);
		}
		// Only the first row is read; column 0 is the id echoed back and column 1 carries the
		// status.
		Object[] values = results.get(0);

		return (SynchronizationStatus)values[1];
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public DoorType getDoorTypeByDoorId( String doorId ) {
		Query query = getCurrentSession().
				createQuery("select door.id, door.doorType from "+ Door.class.getName() +" as door" +
						" where door.id = :doorId");
		query.setString("doorId", doorId);

		// throws if the door does not exist
		List<Object[]> results = query.list();
		if (results.isEmpty()) {
			throw new IdNotFoundDAOException(String.valueOf(doorId), Door.class);
		}
		Object[] values = results.get(0);

		// Column 1 holds the door type; column 0 is the id and is not used.
		return (DoorType)values[1];
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getDisabledDoorIds() {
		// Returns ids of every door whose sync status is DISABLED, with no confirmed or connected
		// filter.
		Query query = getCurrentSession().createQuery("select door.id from " + Door.class.getName() + " as door where door.synchStatus = :syncStatus");
		query.setParameter("syncStatus", SynchronizationStatus.DISABLED);

		return query.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getConfirmedDoorIds() {
		Query query = getCurrentSession().createQuery("select door.id from " + Door.class.getName() + " as door where door.confirmed = :confirm");
		query.setParameter("confirm", true);
		return query.list();
	}

	@Override
	@Transactional
	public Map<String, Door> getDoorMapByDoorParam(String param, List<String> originIdlist) {
		// param names the Door property matched against the values in originIdlist.
		List<Door> doorListForId = getByInRestriction(param, originIdlist);
		Map<String, Door> doorId2DoorMap = new HashMap<String, Door>(doorListForId.size());
		// Keys are serial numbers only when param is serialNumber in any letter case, and door ids
		// otherwise; for example param SERIALNUMBER with list [A1, B2] yields A1 and B2 as keys.
		// Doors sharing a key overwrite each other, the last one read winning.
		if(StringUtils.equalsIgnoreCase(param, "serialNumber")) {
			for ( Door door : doorListForId ) {
				doorId2DoorMap.put( door.getSerialNumber() , door);
			}
		}
		else {
			for ( Door door : doorListForId ) {
				doorId2DoorMap.put( door.getId() , door);
			}
		}
		
		return doorId2DoorMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getConfirmedDoorIdsByDoorType(String doorType) {
		Query query = getCurrentSession().createQuery("select door.id from " + Door.class.getName() + " as door where door.confirmed = :confirm and doorType.doorTypeId =:doorType");
		query.setParameter("confirm", true);
		query.setParameter("doorType", doorType);
		return query.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Door getDoorByIpAddress(String ipAddress) {

		// Only one row is fetched; with no order by, which door comes back when several share an
		// address is up to the database.
		Query query = getCurrentSession().createQuery("select door from " + Door.class.getName() + " as door where door.ipAddress = :ipAddress ");
		query.setParameter("ipAddress", ipAddress);
		query.setMaxResults(1);
		List<Door> results = query.list();
		// An empty result gives null rather than an exception, so callers must check for it.
		if (results != null && !results.isEmpty()) {
			return results.get(0);
		}
		return null;
	}

	@Override
	public void unregisterAllConfirmedDoor() {
		// Order matters: the three child deletes pick their rows by joining to confirmed access
		// points, so they must run before those access points are deleted at the end, or they
		// would match nothing.
		removeAllConfirmedDoorAttributes();
		removeAllConfigItems();
		removeAllSystemConfig();
		removeAllRadioCertificates();
		removeAllConfirmedDoor();
	}

	@SuppressWarnings("unchecked")
	private void removeAllConfirmedDoorAttributes() {
		// Native SQL in the DELETE ... USING join form; it removes attribute rows whose dsr_id
		// belongs to a confirmed access point.
		Query query = getCurrentSession().createSQLQuery(
				"DELETE FROM assaabloy_core_accesspoint_doorattributes attributes USING assaabloy_core_accesspoint ap WHERE ap.dsr_id = attributes.dsr_id AND ap.dsr_confirmed= true");
		query.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	private void removeAllConfigItems() {
		Query query = getCurrentSession()
				.createSQLQuery(
						"DELETE FROM assaabloy_core_accesspointconfigitems configitems USING assaabloy_core_accesspoint ap WHERE ap.dsr_id = configitems.dsr_accesspoint_id AND ap.dsr_confirmed= true");
		query.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	private void removeAllSystemConfig() {
		Query query = getCurrentSession()
				.createSQLQuery(
						"DELETE FROM assaabloy_core_accesspointsystemconfig systemconfig USING assaabloy_core_accesspoint ap WHERE ap.dsr_id = systemconfig.dsr_accesspoint_id AND ap.dsr_confirmed= true");
		query.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	private void removeAllConfirmedDoor() {
		Query query = getCurrentSession().createSQLQuery(
				"DELETE FROM assaabloy_core_accesspoint WHERE dsr_confirmed= true ");
		query.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	private void removeAllRadioCertificates() {
		// Unlike the other deletes this one has no join or filter, so it clears every radio
		// certificate update row, confirmed or not.
		Query query = getCurrentSession().createSQLQuery("DELETE FROM assaabloy_core_radiocertificateupdate");
		query.executeUpdate();
	}

	@Override
	public void registerBulkDoors(List<Door> newDoors, List<Door> oldDoors) {
		// Counting from 1 flushes after the 1000th, 2000th and later saves; clear then detaches
		// the written doors so the session does not grow with the list, and any tail under 1000 is
		// written at the next flush.
		int batchSize = 1000;
		Session session = getCurrentSession();

		int count = 1;
		for (Door door : newDoors) {
			session.save(door);
			if (count % batchSize == 0) {
				session.flush();
				session.clear();
			}
			count++;
		}

		// The counter restarts, so updates are flushed in their own chunks of 1000 regardless of
		// how many saves came before them.
		count = 1;
		for (Door door : oldDoors) {
			// update attaches each existing door to the session so its current state is written on
			// flush.
			session.update(door);
			if (count % batchSize == 0) {
				session.flush();
				session.clear();
			}
			count++;
		}
	}

	@Override
	public void updateImportedDoors(List<ImportedDoor> doors) {
		// Same chunked flush-and-clear pattern as registerBulkDoors, but only updates existing
		// imported doors.
		int batchSize = 1000;
		Session session = getCurrentSession();

		int count = 1;
		for (ImportedDoor door : doors) {
			session.update(door);
			if (count % batchSize == 0) {
				session.flush();
				session.clear();
			}
			count++;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> getSerialNumberAndDoorId() {
		Map<String, String> serialNumberAndDoorIdMap = new HashMap<String, String>();

		// Reads just two columns for every door instead of loading whole entities.
		Query query = getCurrentSession().createQuery("select door.serialNumber, door.id from " + Door.class.getName() + " as door");
		List<Object[]> serialnumberAndDoorIdList = query.list();
		for (Object[] data : serialnumberAndDoorIdList) {
			// Column 0 is the serial number key and column 1 the id; a repeated serial number
			// keeps the last id read.
			serialNumberAndDoorIdMap.put((String) data[0], (String) data[1]);
		}

		return serialNumberAndDoorIdMap;

	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Door> getConfirmDoorByIds(List<String> accessPointIdList) {
		// Loads the doors whose id is in the list, bound as a collection for the in clause; only
		// the id is matched.
		Query query = getCurrentSession().createQuery("select door from " + Door.class.getName() + " as door where door.id in (:accessPointIdList)");
		query.setParameterList("accessPointIdList", accessPointIdList);
		return query.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ImportedDoor> getConfirmImportedDoorByIds(List<String> accessPointIdList) {
		// Same id lookup, run against the ImportedDoor entity instead.
		Query query = getCurrentSession().createQuery("select door from " + ImportedDoor.class.getName() + " as door where door.id in (:accessPointIdList)");
		query.setParameterList("accessPointIdList", accessPointIdList);
		return query.list();
	}

	@Override
	public void addBulkProvisioningCommands(List<CommandQueueMessage> commandQueueMessages) {
		// Saves queue messages in the same 1000-per-flush chunks, clearing the session after each
		// chunk.
		int batchSize = 1000;
		Session session = getCurrentSession();

		int count = 1;
		for (CommandQueueMessage commandQueueMessage : commandQueueMessages) {
			session.save(commandQueueMessage);
			if (count % batchSize == 0) {
				session.flush();
				session.clear();
			}
			count++;
		}
	}

}
