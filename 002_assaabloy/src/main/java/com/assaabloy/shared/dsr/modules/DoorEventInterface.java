package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;

import java.util.List;
import java.util.Map;

/**
 * What a door module tells the core about its doors: doors coming and going, their attributes,
 * their logs and events, and requests the core answers (such as setting a lock's time).
 */
public interface DoorEventInterface {

	/**
	 * Returns the door with this serial number, registering it first when it is not known yet.
	 */
	Door registerDoorUnlessKnown(String doorTypeId, String serialNumber, DoorOrigin origin);

	/**
	 * @param ipAddress the session's remote address as MINA prints it ("/a.b.c.d:port")
	 */
	void updateIpAddress(String accessPointId, String ipAddress);

	/**
	 * @param ipAddress a bare address ("a.b.c.d")
	 * @return the door last seen at this address, or null
	 */
	Door getDoorByIpAddress(String ipAddress);

	void setDoorDisconnected(String accessPointId);

	/**
	 * The lock asked for the time: the core sets it on the door.
	 */
	void setTimeInAccessPoint(String accessPointId);

	Door getAccessPoint(String accessPointId);

	void updateDoorAttributes(String accessPointId, Map<AccessPointAttribute, String> attributes);

	void updateDoorAttributes(String accessPointId, Map<AccessPointAttribute, String> attributes, boolean sendEvent);

	void saveLogs(DsrEventMessage message, String accessPointId);

	void sendEvent(DsrEventMessage message, String accessPointId);

	void updateOneTimeAuthUseCount(String accessPointId, String userId);

	void reloadAndSendResponseTypePinExitsEvent(String accessPointId, String reason, boolean reload);

	void updateFirmwareUpgradeStatusForAccessPoint(String accessPointId, FirmwareUpgradeStatus status);

	List<String> getReaderFirmwareDetailsStatusForAccessPoint(String accessPointId);

	void updateReaderFirmwareDetailsStatusForAccessPoint(String accessPointId, String status);
}
