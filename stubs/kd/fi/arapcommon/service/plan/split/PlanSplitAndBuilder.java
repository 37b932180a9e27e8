// Replacement for the AR/AP library's plan rebuild.
package kd.fi.arapcommon.service.plan.split;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanSplitAndBuilder {
    public static void splitAndBuild(DynamicObject bill) {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }
}
