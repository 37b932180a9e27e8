// Replacement for the AR/AP library's reverse-close log record builder.
package kd.fi.arapcommon.indicatorcalc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class ReverseCloseRecordGenerateHelper {
    /** A new, unsaved <app>_reversecloserecord: org, period (references), appnum and opdate. */
    public static DynamicObject genRecord(Long orgId, Long periodId, String appNum) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(appNum + "_reversecloserecord");
        record.set("org", reference("bos_org", orgId));
        record.set("period", reference("bd_period", periodId));
        record.set("appnum", appNum);
        record.set("opdate", TimeServiceHelper.now());
        return record;
    }

    private static DynamicObject reference(String entity, Long id) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
