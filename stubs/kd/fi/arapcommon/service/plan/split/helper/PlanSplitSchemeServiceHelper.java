// Replacement for the AR/AP library's plan split scheme helper.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.Collection;

public class PlanSplitSchemeServiceHelper {
    public static Collection<String> getPayDimensionNeedProperties(boolean isAr) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
