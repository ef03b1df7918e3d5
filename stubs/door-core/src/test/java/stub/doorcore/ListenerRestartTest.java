package stub.doorcore;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static stub.doorcore.ModuleOnLoopback.await;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The core started again at once after it quit, while the closed sessions still linger on the
 * module's port.
 */
class ListenerRestartTest {

	@Test
	void coreStartedAgainAtOnceTakesItsPortAgain() throws Exception {
		try (ModuleOnLoopback module = new ModuleOnLoopback("restart", 19270, Collections.emptyMap())) {
			module.online("R3LKB000000501", DoorJobsTest.LEGACY);
			module.core.close();
			DoorCoreStandIn again = new DoorCoreStandIn();
			try {
				again.start();
				module.connect("R3LKB000000501", DoorJobsTest.LEGACY, null, null);
				await(() -> again.isOnline("R3LKB000000501"), 10000);
			} finally {
				again.close();
			}
		}
	}

	@Test
	void coreStartedOnAPortInUseFails() throws Exception {
		try (ModuleOnLoopback module = new ModuleOnLoopback("port_in_use", 19370, Collections.emptyMap())) {
			DoorCoreStandIn second = new DoorCoreStandIn();
			try {
				assertThrows(IllegalStateException.class, second::start);
			} finally {
				second.close();
			}
		}
	}
}
