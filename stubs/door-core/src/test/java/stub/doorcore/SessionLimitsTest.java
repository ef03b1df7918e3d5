package stub.doorcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import stub.lock.LockStandIn;

/**
 * A module that takes one session: the sessions beyond it are turned away.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SessionLimitsTest {

	private ModuleOnLoopback module;

	@BeforeAll
	void start() throws Exception {
		module = new ModuleOnLoopback("limits", 19240, Map.of("dsr.r3.max.sessions", "1", "dsr.r3.callback.later.minutes", "7"));
		// The one session there is room for, from 127.0.1.1.
		module.online("R3LKB000000201", DoorJobsTest.LEGACY);
	}

	@AfterAll
	void stop() throws Exception {
		module.close();
	}

	private int registered(String serialNumber) {
		return module.jdbc.queryForObject("select count(*) from assaabloy_core_accesspoint where dsr_serialnumber = ?", Integer.class, serialNumber);
	}

	@Test
	void lockBeyondTheLimitIsToldToCallBackLaterAndClosed() throws Exception {
		LockStandIn lock = module.connect("R3LKB000000202", DoorJobsTest.LEGACY, null, "127.0.2.1");
		assertTrue(lock.awaitClosed(5000));
		// (The module also asks for the serial number after the handshake, as it does of every lock.)
		List<CmdCommand> commands = lock.getReceived().stream().map(Command::getCommand).filter(c -> c != CmdCommand.CMD_QUERYSERIALNUMBER)
		        .collect(Collectors.toList());
		assertEquals(List.of(CmdCommand.CMD_HANDSHAKE, CmdCommand.CMD_SETCONFIG, CmdCommand.CMD_KILLSESSION), commands.subList(0, 3));
		CommandSetConfig callback = (CommandSetConfig) lock.getReceived().get(1);
		assertEquals(ConfigItem.CONFIGITEM_CALLBACKLATER, callback.getConfigParameterValue().getConfigItem());
		assertEquals(7, ((ConfigParameterValueByte) callback.getConfigParameterValue()).getValue());
		assertEquals(0, registered("R3LKB000000202"));
		assertTrue(module.core.isOnline("R3LKB000000201"));
	}

	@Test
	void lockBeyondTheLimitFromAnAddressAlreadyConnectedIsClosedAtOnce() throws Exception {
		LockStandIn lock = module.connect("R3LKB000000203", DoorJobsTest.LEGACY, null, "127.0.1.1");
		assertTrue(lock.awaitClosed(5000));
		assertTrue(lock.getReceived().isEmpty());
		assertEquals(0, registered("R3LKB000000203"));
	}
}
