package stub.doorcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.exception.ChangeSerialNumberException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.RadioFirmwareException;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.sargent.DoorCommandsImpl;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import stub.lock.DoorCommandsLock;
import stub.lock.LockStandIn;

/**
 * The door commands other than the reader's, typed to the core stand-in, through the started
 * module and a lock stand-in; then their error paths.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DoorCommandsTest {

	static final String CURRENT = "3_0p09_cx_v3530";
	static final String DPAC = "3_0p03nX9_dpac";

	private ModuleOnLoopback module;
	private DoorCoreStandIn core;

	@BeforeAll
	void start() throws Exception {
		module = new ModuleOnLoopback("dsr_c_commands", 19450,
		        Collections.singletonMap(DoorCommandsImpl.FIRMWARE_LOCATION, "src/test/resources/door-commands/firmware"));
		core = module.core;
	}

	@AfterAll
	void stop() throws Exception {
		module.close();
	}

	/**
	 * A powered lock's serial number: its number, then (at 9 and 11, read as the internal serial
	 * number's 10 and 12) its radio module (20 GS2011, 15 GS1500) and human interface (61 with a
	 * credential controller).
	 */
	private static String serial(int number, String radio, String humanInterface) {
		return String.format("R3LKP%04d%s%s0", number, radio, humanInterface);
	}

	@Test
	void doorIsGrantedAndDeniedForAWhile() throws Exception {
		String serial = serial(1, "00", "21");
		LockStandIn lock = module.online(serial, CURRENT);
		assertEquals("door unlocked", core.execute("grant " + serial));
		assertEquals(UnlockMode.UNLOCKMODE_UNLOCK, lock.getLockState());
		assertEquals("door locked for 300 ms", core.execute("deny " + serial + " 300"));
		// Locked for a while, then back to the state it had.
		List<Integer> modes = lock.getReceivedBytes().stream().filter(b -> b[1] == CmdCommand.CMD_MFGCOMMAND.ordinal() && b.length == 5).map(b -> (int) b[4])
		        .collect(Collectors.toList());
		assertEquals(List.of(1, 0, 1), modes);
		assertEquals(UnlockMode.UNLOCKMODE_UNLOCK, lock.getLockState());
	}

	@Test
	void deviceSpecificCommandsAreSent(@TempDir Path folder) throws Exception {
		String serial = serial(2, "00", "21");
		LockStandIn lock = module.online(serial, CURRENT);
		Path xml = folder.resolve("commands.xml");
		Files.writeString(xml, "<commands><SETCONFIG><config><paramname>" + ConfigItem.CONFIGITEM_CALLBACKLATER.ordinal()
		        + "</paramname><paramvalue paramtype=\"U8\">7</paramvalue></config></SETCONFIG>\n<SYSTEMCONFIG>\n"
		        + "<config><systemconfigid>0</systemconfigid><systemConfigValue>3000</systemConfigValue></config>\n"
		        + "<config><systemconfigid>1</systemconfigid><systemConfigValue>100</systemConfigValue></config>\n</SYSTEMCONFIG></commands>");
		assertTrue(core.execute("devicecommand " + serial + " " + xml).startsWith("sent: "));
		assertEquals(7, ((ConfigParameterValueByte) lock.getConfig(ConfigItem.CONFIGITEM_CALLBACKLATER)).getValue());
		// A limit above what the firmware allows (64 time zones) is lowered to it.
		assertEquals(3000, lock.getLimit(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS));
		assertEquals(64, lock.getLimit(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_TIMEZONES));
	}

	@Test
	void lockFirmwareIsDownloadedAndReadBack() throws Exception {
		String serial = serial(3, "00", "21");
		LockStandIn lock = module.online(serial, CURRENT);
		assertEquals("firmware 3_0p10_cx_v3600 sent to the lock", core.execute("firmware " + serial + " 3_0p10_cx_v3600"));
		assertEquals("3_0p10_cx_v3600", lock.getDoorCommands().getFirmwareVersion());
		assertEquals("3_0p10_cx_v3600", core.findDoor(serial).getAttribute(AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS));
		assertTrue(core.execute("attributes " + serial + " FIRMWARE_VERSION").contains("FIRMWARE_VERSION=3_0p10_cx_v3600"));
	}

	@Test
	void lockFirmwareThatCannotBeHadIsNotSent() throws Exception {
		String serial = serial(4, "00", "21");
		LockStandIn lock = module.online(serial, CURRENT);
		assertThrows(FirmwareException.class, () -> core.execute("firmware " + serial + " 3_0p04_cx_v2000"));
		assertThrows(FirmwareException.class, () -> core.execute("firmware " + serial + " 3_0p11_cx_v3700"));
		assertTrue(lock.getReceivedBytes().stream().noneMatch(b -> b[1] == CmdCommand.CMD_DOWNLOADFIRMWARE.ordinal()));
	}

	@Test
	void credentialControllerFirmwareIsDownloadedAndItsAttributesRead() throws Exception {
		String serial = serial(5, "00", "61");
		LockStandIn lock = module.online(serial, CURRENT);
		assertEquals("{CC_FIRMWARE_VERSION=1.0.4, CC_HARDWARE_VERSION=B, CC_SERIAL_NUMBER=CC000123}",
		        core.execute("attributes " + serial + " CC_FIRMWARE_VERSION CC_HARDWARE_VERSION CC_SERIAL_NUMBER"));
		assertEquals("credential controller firmware cc-1.1.0 sent", core.execute("ccfirmware " + serial + " cc-1.1.0"));
		assertEquals("1.1.0", lock.getDoorCommands().getCcFirmwareVersion());
		assertEquals("{CC_FIRMWARE_VERSION=1.1.0}", core.execute("attributes " + serial + " CC_FIRMWARE_VERSION"));
	}

	@Test
	void lockWithoutCredentialControllerGetsNoItsFirmware() throws Exception {
		String serial = serial(6, "00", "21");
		module.online(serial, CURRENT);
		assertThrows(FirmwareException.class, () -> core.execute("ccfirmware " + serial + " cc-1.1.0"));
		assertEquals("{CC_FIRMWARE_VERSION=null}", core.execute("attributes " + serial + " CC_FIRMWARE_VERSION"));
	}

	@Test
	void dpacRadioFirmwareIsDownloadedAndItsVersionRead() throws Exception {
		String serial = serial(7, "00", "21");
		LockStandIn lock = module.online(serial, DPAC);
		assertEquals("DPAC radio firmware dpac-2.1.0 sent", core.execute("dpacfirmware " + serial + " dpac-2.1.0"));
		assertEquals("2.1.0", lock.getDoorCommands().getDpacVersion());
		assertEquals("2.1.0", core.findDoor(serial).getAttribute(AccessPointAttribute.RADIO_FIRMWARE_VERSION));
	}

	@Test
	void dpacRadioOfALockBranchTooOldIsNotUpgraded() throws Exception {
		String serial = serial(8, "00", "21");
		LockStandIn lock = module.online(serial, "3_0p03nX5B_dpac");
		// A lettered branch counts only just below the one needed (nX8).
		assertThrows(RadioFirmwareException.class, () -> core.execute("dpacfirmware " + serial + " dpac-2.1.0"));
		assertEquals("2.0.1", lock.getDoorCommands().getDpacVersion());
	}

	@Test
	void radioVersionScriptRunsAndItsLogIsRead() throws Exception {
		String serial = serial(9, "20", "21");
		LockStandIn lock = module.online(serial, CURRENT);
		String radio = core.execute("radioversion " + serial);
		assertTrue(radio.contains("RADIO_FIRMWARE_VERSION=2.5.1, NETWORK_RSSI=-61, NETWORK_SSID=Lab, NETWORK_SECURITY_TYPE=WPA2-PSK"), radio);
		assertTrue(radio.contains("RADIO_CA_CERTIFICATE_EXPIRY=31/12/2027, RADIO_CLIENT_CERTIFICATE_EXPIRY=}"), radio);
		assertTrue(lock.getDoorCommands().getRadioLog().startsWith("at+ver=??"));
		assertTrue(core.execute("radiolog " + serial).contains("S2W APP VERSION=2.5.1"));
		// A Redpine radio's version also takes the network status part of the log.
		assertTrue(core.execute("radioversion " + serial + " redpine").contains("network status: WSTATE=CONNECTED MODE=INFRA"));
	}

	@Test
	void radioFirmwareIsUpgradedOverTheAir() throws Exception {
		String gs2011 = serial(10, "20", "21");
		DoorCommandsLock radio2011 = module.online(gs2011, CURRENT).getDoorCommands();
		assertTrue(core.execute("radioupgrade " + gs2011 + " gs2011 2.6.0 Lab").contains("RADIO_FIRMWARE_VERSION=2.6.0"));
		assertEquals("2.6.0", radio2011.getRadioVersion());
		String gs1500 = serial(11, "15", "21");
		DoorCommandsLock radio1500 = module.online(gs1500, CURRENT).getDoorCommands();
		assertTrue(core.execute("radioupgrade " + gs1500 + " gs1500 2.7.1 Plant").contains("RADIO_FIRMWARE_VERSION=2.7.1"));
		// The GS1500's profile is provisioned again after the upgrade.
		assertEquals("Plant", radio1500.getSsid());
	}

	@Test
	void radioThatCannotFetchItsFirmwareFailsTheUpgrade() throws Exception {
		String serial = serial(12, "20", "21");
		DoorCommandsLock radio = module.online(serial, CURRENT).getDoorCommands();
		RadioFirmwareException failed = assertThrows(RadioFirmwareException.class, () -> core.execute("radioupgrade " + serial + " gs2011 latest Lab"));
		assertTrue(failed.getMessage().contains("at+sotafwupstart"), failed.getMessage());
		assertEquals("2.5.1", radio.getRadioVersion());
	}

	@Test
	void radioIsGivenANetworkProfileAndCertificates() throws Exception {
		String serial = serial(13, "20", "21");
		DoorCommandsLock radio = module.online(serial, CURRENT).getDoorCommands();
		String configured = core.execute("radioconfig " + serial + " Office WPA_2_PERSONAL_AES secret 10.1.2.3 26001");
		assertTrue(configured.contains("NETWORK_SSID=Office"), configured);
		assertEquals("Office", radio.getSsid());
		String loaded = core.execute("radiocerts " + serial + " TLS_CLIENT:1234:2");
		assertTrue(loaded.contains("RADIO_CLIENT_CERTIFICATE_EXPIRY=31/12/2030"), loaded);
		assertEquals("31/12/2030", radio.getCertificates().get("TLS_CLIENT"));
	}

	@Test
	void boardSerialNumberIsWritten() throws Exception {
		String serial = serial(14, "00", "21");
		LockStandIn lock = module.online(serial, CURRENT);
		assertEquals("serial number R3LKP9999000210 written", core.execute("serialnumber " + serial + " R3LKP9999000210"));
		assertEquals("R3LKP9999000210", lock.getDoorCommands().getSerialNumber());
		assertEquals("{SERIAL_NUMBER=R3LKP9999000210}", core.execute("attributes " + serial + " SERIAL_NUMBER"));
	}

	@Test
	void serialNumberOfAnotherLockIsNotWritten() throws Exception {
		String serial = serial(15, "00", "21");
		LockStandIn lock = module.online(serial, CURRENT);
		assertThrows(ChangeSerialNumberException.class, () -> core.run(c -> {
			c.agent(serial).modifySerialNumber(new BoardSerialNumber("R3LKP9999000220"), "IR3LKP0000000000",
			        List.of(BoardSerialNumberBitStatus.WRITE_SERIAL_NUMBER));
			return null;
		}));
		assertEquals(null, lock.getDoorCommands().getSerialNumber());
	}

	@Test
	void proxDescriptorTableIsWrittenAndRead() throws Exception {
		String serial = serial(16, "00", "21");
		LockStandIn lock = module.online(serial, CURRENT);
		assertEquals("2 descriptors written", core.execute("setdescriptors " + serial + " 1:4:1:0 2:1:2:1"));
		assertEquals(2, lock.getDoorCommands().getDescriptors().size());
		assertEquals("slot:cardtype:datatype:keyab\n1:4:1:0\n2:1:2:1", core.execute("descriptors " + serial));
	}

	@Test
	void legacyLockHasNoProxDescriptorTable() throws Exception {
		String serial = serial(17, "00", "21");
		module.online(serial, DPAC);
		assertThrows(UnsupportedOperationException.class, () -> core.execute("descriptors " + serial));
	}
}
