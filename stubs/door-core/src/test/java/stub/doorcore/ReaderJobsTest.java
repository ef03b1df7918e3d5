package stub.doorcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.HidResponseError;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeConfig;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import stub.lock.DoorCommandsLock;
import stub.lock.LockStandIn;
import stub.lock.ReaderBehindLock;

/**
 * The jobs on the reader behind a lock, typed to the core stand-in, through the started module
 * and the reader of a lock stand-in; then their error paths.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReaderJobsTest {

	static final String CURRENT = "3_0p09_cx_v3530";
	static final String FILES = "src/test/resources/door-commands/";

	private ModuleOnLoopback module;
	private DoorCoreStandIn core;

	@BeforeAll
	void start() throws Exception {
		module = new ModuleOnLoopback("dsr_c_reader", 19400, Collections.emptyMap());
		core = module.core;
	}

	@AfterAll
	void stop() throws Exception {
		module.close();
	}

	/**
	 * A lock online, once the core has read its firmware version (not to meet that read in the
	 * tunnel).
	 */
	private LockStandIn online(String serialNumber) throws Exception {
		LockStandIn lock = module.online(serialNumber, CURRENT);
		ModuleOnLoopback.await(() -> core.findDoor(serialNumber).getDoorFirmware() != null, 10000);
		return lock;
	}

	@Test
	void tunnelToTheReaderOpensAndCloses() throws Exception {
		LockStandIn lock = online("R3LKP000130101");
		DoorCommandsLock lockSide = lock.getDoorCommands();
		assertEquals("reader tunnel open (EXCLA)", core.execute("tunnel R3LKP000130101 open"));
		assertTrue(lockSide.isTunnelOpen());
		assertEquals("reader tunnel closed", core.execute("tunnel R3LKP000130101 close"));
		assertFalse(lockSide.isTunnelOpen());
		// The lock talks R3 again.
		assertTrue(core.execute("time R3LKP000130101").startsWith("lock time"));
	}

	@Test
	void readerRevisionsAreRead() throws Exception {
		LockStandIn lock = online("R3LKP000130102");
		assertEquals("{READER_SAM_REVISION=0175, READER_CORE_REVISION=0312}", core.execute("reader R3LKP000130102"));
		assertFalse(lock.getDoorCommands().isTunnelOpen());
	}

	@Test
	void samAndCoreFirmwareConfigurationAndAssemblyAreUploaded() throws Exception {
		LockStandIn lock = online("R3LKP000130103");
		// An R7 SAM backs up its store before its firmware and its configuration are sent.
		lock.getDoorCommands().getReader().setSamVersion("0132");
		String done = core.execute("readerupgrade R3LKP000130103 core=" + FILES + "PROD-CORE_0313.hex," + FILES + "CORE_LOADER.apdu sam=" + FILES
		        + "PROD-SAM_0176.snmp," + FILES + "SAM_LOADER.apdu config=" + FILES + "config.snmp assembly=" + FILES + "PivApp.assembly");
		assertTrue(done.startsWith("reader upgraded: SAM 0176, core 0313, [" + FILES + "PROD-CORE_0313.hex, " + FILES + "PROD-SAM_0176.snmp, " + FILES
		        + "config.snmp, " + FILES + "PivApp.assembly]"), done);
		ReaderBehindLock reader = lock.getDoorCommands().getReader();
		assertEquals("0176", reader.getSamVersion());
		assertEquals("0313", reader.getCoreVersion());
		assertEquals(2, reader.getBackups());
		assertTrue(reader.getAssemblies().contains("PivApp"), reader.toString());
		assertTrue(reader.getSnmpMessages().contains("300902010304047465737401"), reader.toString());
		assertFalse(lock.getDoorCommands().isTunnelOpen());
	}

	@Test
	void anAssemblyTheReaderHoldsIsSkippedAndTheNextOneInTheFileLoaded() throws Exception {
		LockStandIn lock = online("R3LKP000130109");
		String done = core.execute("readerupgrade R3LKP000130109 assembly=" + FILES + "ChuidAppAndPivApp.assembly");
		assertTrue(done.startsWith("reader upgraded"), done);
		assertTrue(lock.getDoorCommands().getReader().getAssemblies().contains("PivApp"), lock.getDoorCommands().getReader().toString());
	}

	@Test
	void descriptorKeysAndPivApduFilesAreLoaded() throws Exception {
		LockStandIn lock = online("R3LKP000130104");
		assertEquals("3 descriptor keys loaded", core.execute("readerkeys R3LKP000130104 nist 4:1:00112233445566778899AABBCCDDEEFF:::: "
		        + "1:2::0:A0A1A2A3A4A5:B0B1B2B3B4B5: 5:3:::::0"));
		ReaderBehindLock reader = lock.getDoorCommands().getReader();
		assertEquals("00112233445566778899AABBCCDDEEFF", reader.getKeys().get("03F000"));
		assertEquals("A0A1A2A3A4A5", reader.getKeys().get("03F100"));
		// The PIV descriptor (BCD) sends its APDU file, and the NIST DESFire CSN file after it.
		assertEquals(Arrays.asList(hex("PIV 128 BCD"), hex("NIST DESFire CSN")), reader.getContents());
		assertFalse(lock.getDoorCommands().isTunnelOpen());
	}

	@Test
	void secondPivDescriptorSendsItsApduFile() throws Exception {
		LockStandIn lock = online("R3LKP000130108");
		assertEquals("2 descriptor keys loaded", core.execute("readerkeys R3LKP000130108 5:3:::::0 5:4:::::1"));
		assertEquals(Arrays.asList(hex("PIV 200 RAW")), lock.getDoorCommands().getReader().getContents());
	}

	private static String hex(String text) {
		return HexStringUtils.toHex(text.getBytes(StandardCharsets.US_ASCII)).toUpperCase();
	}

	@Test
	void lockWithoutReaderAnswersTheTunnelOtherwise() throws Exception {
		LockStandIn lock = online("R3LKP000130105");
		lock.getDoorCommands().setReaderPresent(false);
		HidReaderServiceException refused = assertThrows(HidReaderServiceException.class, () -> core.execute("tunnel R3LKP000130105 open"));
		assertTrue(refused.getMessage().contains(HidResponseError.HID_OPEN_TUNNEL_ERROR.name()), refused.getMessage());
		assertTrue(core.execute("time R3LKP000130105").startsWith("lock time"));
	}

	@Test
	void uploadIsRefusedWhenTheReaderIsNotTheOnePlannedFor() throws Exception {
		LockStandIn lock = online("R3LKP000130106");
		ReaderFirmwareInfo planned = new ReaderFirmwareInfo();
		planned.setSamRevision("0132");
		ReaderFirmwareUpgradeConfig upload = new ReaderFirmwareUpgradeConfig();
		upload.getAssemblyFiles().add(FILES + "PivApp.assembly");
		Throwable refused = assertThrows(IllegalStateException.class,
		        () -> core.run(c -> upgrade(c.agent("R3LKP000130106"), new ReaderFirmwareUpgradeDto(planned, upload)))).getCause();
		assertTrue(refused instanceof HidReaderServiceException && refused.getMessage().contains("not matching"), refused.getMessage());
		assertFalse(lock.getDoorCommands().getReader().getAssemblies().contains("PivApp"));
		assertFalse(lock.getDoorCommands().isTunnelOpen());
	}

	private static Object upgrade(DoorAgent agent, ReaderFirmwareUpgradeDto dto) {
		try {
			agent.upgradeReaderFirmwareFiles(dto);
		} catch (HidReaderServiceException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	@Test
	void apduFileTheReaderRefusesFailsTheUpload() throws Exception {
		LockStandIn lock = online("R3LKP000130107");
		HidReaderServiceException refused = assertThrows(HidReaderServiceException.class,
		        () -> core.execute("readerupgrade R3LKP000130107 apdu=" + FILES + "SAM_UNKNOWN.apdu"));
		assertTrue(refused.getMessage().contains("Apdu Config"), refused.getMessage());
		assertFalse(lock.getDoorCommands().isTunnelOpen());
	}
}
