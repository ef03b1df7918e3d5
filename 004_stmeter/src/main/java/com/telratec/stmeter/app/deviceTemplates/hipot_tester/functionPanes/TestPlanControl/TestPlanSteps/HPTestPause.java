package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestPause;

/**
 * A pause in a hipot test plan, as in the LCR meter's test plans.
 */
public class HPTestPause extends TestPause {

    public HPTestPause(String name, String continueAfter) {
        super(name, continueAfter);
    }
}
