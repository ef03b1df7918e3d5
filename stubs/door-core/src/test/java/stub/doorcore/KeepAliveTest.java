package stub.doorcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stub.doorcore.ModuleOnLoopback.await;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import stub.lock.LockStandIn;

/**
 * Keep-alive probes every second, to be answered within three seconds (a loaded machine's answer
 * may take more than one).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KeepAliveTest {

	private ModuleOnLoopback module;

	@BeforeAll
	void start() throws Exception {
		module = new ModuleOnLoopback("keepalive", 19260,
		        Map.of("dsr.r3.keepalive.interval.seconds", "1", "dsr.r3.keepalive.timeout.seconds", "3"));
	}

	@AfterAll
	void stop() throws Exception {
		module.close();
	}

	/**
	 * Plain serial number queries, the probe (the internal one is three bytes long).
	 */
	private static long probes(LockStandIn lock) {
		return lock.getReceivedBytes().stream().filter(b -> b[1] == CmdCommand.CMD_QUERYSERIALNUMBER.ordinal() && b.length == 2).count();
	}

	@Test
	void poweredLockIsProbedAndItsSessionClosedWhenItFallsSilent() throws Exception {
		LockStandIn lock = module.online("R3LKP000000301", DoorJobsTest.LEGACY);
		await(() -> probes(lock) >= 3, 15000);
		assertTrue(module.core.isOnline("R3LKP000000301"));
		lock.setAnswering(false);
		assertTrue(lock.awaitClosed(15000));
		await(() -> !module.core.isOnline("R3LKP000000301"), 5000);
	}

	@Test
	void batteryLockIsNotProbed() throws Exception {
		LockStandIn lock = module.online("R3LKB000000302", DoorJobsTest.LEGACY);
		long before = probes(lock);
		Thread.sleep(3000);
		assertEquals(before, probes(lock), lock.getReceived().toString());
		assertTrue(module.core.isOnline("R3LKB000000302"));
	}
}
