package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.ChangeSerialNumberException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.RadioConfigurationException;
import com.assaabloy.shared.dsr.exception.RadioFirmwareException;
import com.assaabloy.shared.dsr.hid.ProxTunnelModeSettings;
import com.assaabloy.shared.dsr.model.dto.DpacRadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.modules.DoorCommands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * The door commands of one lock: access, firmware, radio, the external reader. They are not
 * written yet: each call is refused.
 */
public class DoorCommandsImpl implements DoorCommands {

	/**
	 * The network securities under which the radio is given certificates.
	 */
	public static Collection<NetworkProfile.SecurityType> certSupportedSecurity = EnumSet.of(NetworkProfile.SecurityType.WPA_2_ENTERPRISE_EAP_TLS,
	        NetworkProfile.SecurityType.WPA_ENTERPRISE_EAP_TLS, NetworkProfile.SecurityType.WPA_2_ENTERPRISE_EAP_TTLS,
	        NetworkProfile.SecurityType.WPA_ENTERPRISE_EAP_TTLS, NetworkProfile.SecurityType.WPA_2_ENTERPRISE_PEAP,
	        NetworkProfile.SecurityType.WPA_ENTERPRISE_PEAP);

	private final SargentDoorAgent sargentDoorAgent;

	public DoorCommandsImpl(SargentDoorAgent sargentDoorAgent) {
		this.sargentDoorAgent = sargentDoorAgent;
	}

	@Override
	public void grant() throws UnsupportedOperationException, DoorCommunicationException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void grant(Long milliseconds) throws DoorCommunicationException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void deny() throws UnsupportedOperationException, DoorCommunicationException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void deny(Long milliseconds) throws UnsupportedOperationException, DoorCommunicationException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public String deviceSpecificCommand(DeviceSpecificCommand internalDeviceSpecificCommand) throws UnsupportedOperationException, DoorCommunicationException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public String upgradeAccessPointFirmware(String firmwareVersion) throws FirmwareException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public String upgradeAccessPointCredentialFirmware(String firmwareVersion, String ccfirmwareVersion) throws FirmwareException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void enableExtendedResponse() {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void upgradeAccessPointRadioFirmwareGs2011(String radioFirmwareVersion, String networkSSID) throws RadioFirmwareException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void upgradeAccessPointRadioFirmwareGs1500(String radioFirmwareVersion, String networkSsid, NetworkProfile profile) throws RadioFirmwareException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void upgradeAccessPointRadioFirmwareRedpine(String radioFirmwareVersion, String networkSSID) throws RadioFirmwareException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void upgradeAccessPointRadioFirmwareUpgradeDpac(DpacRadioFirmwareUpgradeDto upgradeDto, String accessPointId) {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void fetchRadioFirmwareLog(AccessPointCommand command) {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public String fetchRadioLogs() {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public String fetchRadioLogsRedpineNetworkStatus() {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public Map<String, String> parseCommandLog(String radioLogs) {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void updateCertificateExpiryDate(String command, String commandResponse, String accessPointId) {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void updateRadioCertificate(List<RadioCertificateUpdateDetail> radioCertificates) {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void fetchRadioFirmwareVersion() throws RadioFirmwareException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void fetchRadioFirmwareVersionRedpine() throws RadioFirmwareException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void setGainSpanRadioConfiguration(NetworkConfigurationDetailDto dto) throws RadioConfigurationException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void modifySerialNumber(BoardSerialNumber boardSerialNumber, String internalSerialNumber, List<BoardSerialNumberBitStatus> actionsToBePerformed) throws ChangeSerialNumberException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public ReaderProxDescriptor getProxDescriptorTable(String firmwareVersion) {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void setProxDescriptorTable(ReaderProxDescriptor proxDescriptorTable) {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void openExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) throws HidReaderServiceException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void closeExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void upgradeReaderFirmwareFiles(ReaderFirmwareUpgradeDto readerFirmwareUpgradeDto) throws HidReaderServiceException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public Map<AccessPointAttribute, String> getReaderFirmwareInfo(ArrayList<AccessPointAttribute> attributes) throws HidReaderServiceException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}

	@Override
	public void upgradeDescKeys(List<String[]> descriptors, boolean nistPiv) throws HidReaderServiceException {
		throw new UnsupportedOperationException("Door command on " + sargentDoorAgent.getMiddlewareDoorId() + " is not supported yet");
	}
}
