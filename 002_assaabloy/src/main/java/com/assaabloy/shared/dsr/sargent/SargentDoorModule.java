/*
 * Plugs a door family into the host as a door module. One injected agent factory serves as both
 * the door agent factory and the controller agent factory, and it receives the event and
 * communication interfaces the host hands over. A MINA runner supplies the network side and is
 * started and stopped with the module. The factory and the runner must be injected through their
 * setters before the host calls the interface setters or start, because those calls use them
 * without a null check. Version and build strings come from the manifest.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.DoorModuleInitializationException;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.modules.AccessRequestInterface;
import com.assaabloy.shared.dsr.modules.CommunicationEndpointInterface;
import com.assaabloy.shared.dsr.modules.ControllerAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorCapabilities;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorModule;
import com.assaabloy.shared.dsr.modules.mina.MinaRunner;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.Arrays;
import java.util.List;

public class SargentDoorModule implements DoorModule {
	private MinaRunner minaRunner;
	private final ManifestHandler manifestHandler = new ManifestHandler();
	private SargentDoorAgentFactory sargentDoorAgentFactory;
	public static int SARGENT_COMM_USER_POS = 4;
	public static int PERSONA_COMM_USER_POS = 2;
	
	public SargentDoorModule(){
		super();
	}
	
	public void setSargentDoorAgentFactory(SargentDoorAgentFactory sargentDoorAgentFactory) {
		this.sargentDoorAgentFactory = sargentDoorAgentFactory;
	}

	public MinaRunner getMinaRunner() {
		return minaRunner;
	}

	public void setMinaRunner(MinaRunner minaRunner) {
		this.minaRunner = minaRunner;
	}

	@Override
	public List<DoorAgentFactory> getDoorAgentFactories() {
		// The same factory object is returned here and by the controller factory getter, each time
		// wrapped in a new single-element list.
		return Arrays.asList((DoorAgentFactory)sargentDoorAgentFactory);
	}
	
	@Override
	public List<ControllerAgentFactory> getControllerAgentFactories() {
		return Arrays.asList((ControllerAgentFactory)sargentDoorAgentFactory);
	}

	@Override
	public String getModuleName() {
		return "SxPx R3 Compatible";
	}

	@Override
	public String getModuleDescription() {
		return "Module to SxPx R3 (version 3_0L02).";
	}

	@Override
	public boolean init() throws DoorModuleInitializationException {
		return true;
	}

	@Override
	public void start() {
		// Unlike stop, this does not guard against a runner that was never set.
		minaRunner.start();
	}

	@Override
	public void stop() {
		if (null != minaRunner)
			minaRunner.stop();
	}

	@Override
	public void setAccessControlInterface(AccessRequestInterface accessRequestInterface) {
	}

	@Override
	public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
		sargentDoorAgentFactory.setDoorEventInterface(doorEventInterface);
		
	}

	@Override
	public void setCommunicationEndpointInterface(CommunicationEndpointInterface communicationEndpointInterface) {
		sargentDoorAgentFactory.setCommunicationEndpointInterface(communicationEndpointInterface);
		
	}

	@Override
	public DoorCapabilities getDoorCapabilities(DoorType doorType) {
		// The door type is not consulted, and every call returns a new capabilities object with
		// the same fixed list.
		return new SargentDoorCapabilities();
	}

	@Override
	public void setProperties(DsrProperties properties) {
	}

	@Override
	public String getModuleVersion() {
		return manifestHandler.getImplementationVersion();
	}

	@Override
	public String getModuleBuildNumber() {
		return manifestHandler.getImplementationBuild();
	}

}
