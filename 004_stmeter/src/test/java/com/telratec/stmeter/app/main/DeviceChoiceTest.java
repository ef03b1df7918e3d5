/*
 * Choosing a device in the main window's box puts that device's template view into the centre of
 * the main window and stores the choice as "device" in the config. A second MainView built
 * afterwards reads that setting, preselects the device and shows the same view.
 */
package com.telratec.stmeter.app.main;

import static com.telratec.stmeter.app.main.AppTestSupport.config;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.HipotTesterPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.HipotTesterView;

import org.junit.jupiter.api.Test;

class DeviceChoiceTest {

	@Test
	void loadsTheChosenDevicesTemplateAndRemembersIt() throws Exception {
		resetConfig();
		MainPresenter main = startApp();
		// The injector's HipotTesterView is expected to be the very instance the main window
		// shows, which assertSame checks.
		HipotTesterView hipot = fx(() -> Injector.instantiateModelOrService(HipotTesterView.class));
		fxRun(() -> main.cmbDevice.setValue("ST9201"));
		fxRun(() -> {
			assertSame(hipot.getView(), main.root.getCenter());
			assertTrue(hipot.getPresenter() instanceof HipotTesterPresenter);
		});
		assertEquals("ST9201", MainPresenter.getSelectedDeviceName());
		assertEquals("ST9201", config().getProperty("device"));

		// the next start chooses the device again
		MainPresenter next = fx(() -> (MainPresenter) new MainView().getPresenter());
		// The presenter built just above acts as the next start: its box and centre must come from
		// the stored setting.
		fxRun(() -> {
			assertEquals("ST9201", next.cmbDevice.getValue());
			assertSame(hipot.getView(), next.root.getCenter());
		});
	}
}
