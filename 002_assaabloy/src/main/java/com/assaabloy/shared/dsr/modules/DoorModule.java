package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.DoorModuleInitializationException;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.List;

/**
 * A door module as the door-service core loads it: the core hands in its interfaces, calls init
 * and start, and reaches the doors through the module's agent factories.
 */
public interface DoorModule {

	List<DoorAgentFactory> getDoorAgentFactories();

	List<ControllerAgentFactory> getControllerAgentFactories();

	String getModuleName();

	String getModuleDescription();

	String getModuleVersion();

	String getModuleBuildNumber();

	boolean init() throws DoorModuleInitializationException;

	void start();

	void stop();

	void setAccessControlInterface(AccessRequestInterface accessRequestInterface);

	void setDoorEventInterface(DoorEventInterface doorEventInterface);

	void setCommunicationEndpointInterface(CommunicationEndpointInterface communicationEndpointInterface);

	DoorCapabilities getDoorCapabilities(DoorType doorType);

	void setProperties(DsrProperties properties);
}
