package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestProtocolAttribut;

/**
 * A protocol field in a hipot test plan, as in the LCR meter's test plans.
 */
public class HPTestProtocolAttribut extends TestProtocolAttribut {

    public HPTestProtocolAttribut(String name, String standardVal) {
        super(name, standardVal);
    }
}
