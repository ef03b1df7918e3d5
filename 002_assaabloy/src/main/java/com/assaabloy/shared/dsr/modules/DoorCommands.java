/*
 * Declares the commands the core sends to a lock and to what hangs off it: granting or denying
 * access, device-specific commands, lock and credential firmware, several radio firmware upgrade
 * paths, radio logs and certificates, board serial numbers, and an external reader reached through
 * a tunnel. DoorAgent inherits all of it, so every door agent carries these methods. Many
 * signatures list UnsupportedOperationException, which is unchecked; listing it only documents
 * that a door type may refuse the call, and methods that omit it can still throw it.
 */
package com.assaabloy.shared.dsr.modules;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Commands acting on a lock and what hangs off it: access, firmware, radio, the external reader.
 */
public interface DoorCommands {

	void grant() throws UnsupportedOperationException, DoorCommunicationException;

	/**
	 * The duration is a boxed Long in milliseconds, so a null argument compiles; only the
	 * no-argument grant lists UnsupportedOperationException.
	 */
	void grant(Long milliseconds) throws DoorCommunicationException;

	void deny() throws UnsupportedOperationException, DoorCommunicationException;

	void deny(Long milliseconds) throws UnsupportedOperationException, DoorCommunicationException;

	String deviceSpecificCommand(DeviceSpecificCommand internalDeviceSpecificCommand) throws UnsupportedOperationException, DoorCommunicationException;

	String upgradeAccessPointFirmware(String firmwareVersion) throws FirmwareException;

	String upgradeAccessPointCredentialFirmware(String firmwareVersion, String ccfirmwareVersion) throws FirmwareException;

	void enableExtendedResponse();

	/**
	 * One upgrade method per radio variant, named by the method's suffix; only the Gs1500 one also
	 * takes a NetworkProfile, and the Dpac one takes a DTO plus the access point id and declares
	 * no exception.
	 */
	void upgradeAccessPointRadioFirmwareGs2011(String radioFirmwareVersion, String networkSSID) throws RadioFirmwareException;

	void upgradeAccessPointRadioFirmwareGs1500(String radioFirmwareVersion, String networkSsid, NetworkProfile profile) throws RadioFirmwareException;

	void upgradeAccessPointRadioFirmwareRedpine(String radioFirmwareVersion, String networkSSID) throws RadioFirmwareException;

	void upgradeAccessPointRadioFirmwareUpgradeDpac(DpacRadioFirmwareUpgradeDto upgradeDto, String accessPointId);

	void fetchRadioFirmwareLog(AccessPointCommand command);

	String fetchRadioLogs();

	String fetchRadioLogsRedpineNetworkStatus();

	/**
	 * The parameter is named radioLogs and has the String type that fetchRadioLogs returns; the
	 * result maps String to String.
	 */
	Map<String, String> parseCommandLog(String radioLogs);

	void updateCertificateExpiryDate(String command, String commandResponse, String accessPointId);

	void updateRadioCertificate(List<RadioCertificateUpdateDetail> radioCertificates);

	void fetchRadioFirmwareVersion() throws RadioFirmwareException;

	void fetchRadioFirmwareVersionRedpine() throws RadioFirmwareException;

	void setGainSpanRadioConfiguration(NetworkConfigurationDetailDto dto) throws RadioConfigurationException;

	void modifySerialNumber(BoardSerialNumber boardSerialNumber, String internalSerialNumber, List<BoardSerialNumberBitStatus> actionsToBePerformed)
	        throws ChangeSerialNumberException;

	/**
	 * The table is chosen by a firmware version string, and setProxDescriptorTable takes the same
	 * ReaderProxDescriptor type, so a table read here can be written back.
	 */
	ReaderProxDescriptor getProxDescriptorTable(String firmwareVersion);

	void setProxDescriptorTable(ReaderProxDescriptor proxDescriptorTable);

	/**
	 * Opening the tunnel declares HidReaderServiceException; closing it, with the same
	 * ProxTunnelModeSettings, declares none.
	 */
	void openExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) throws HidReaderServiceException;

	void closeExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings);

	void upgradeReaderFirmwareFiles(ReaderFirmwareUpgradeDto readerFirmwareUpgradeDto) throws HidReaderServiceException;

	/**
	 * The parameter is typed ArrayList, not List, so a caller holding only a List must copy it
	 * into an ArrayList first.
	 */
	Map<AccessPointAttribute, String> getReaderFirmwareInfo(ArrayList<AccessPointAttribute> attributes) throws HidReaderServiceException;

	void upgradeDescKeys(List<String[]> descriptors, boolean nistPiv) throws HidReaderServiceException;
}
