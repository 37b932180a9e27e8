// Replacement for the AR/AP library's plan split service.
package kd.fi.arapcommon.service.plan.split;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;

public class PlanSplitService {
    private final DynamicObject bill;
    /** Detail fields that group the rows, in order. */
    private final List<String> dimensionFields;

    public PlanSplitService(DynamicObject bill, List<String> dimensionFields) {
        this.bill = bill;
        this.dimensionFields = dimensionFields;
    }

    public List<PlanRowData> execute() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
