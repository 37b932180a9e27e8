// Replacement for the AR/AP library's duplicate-push record helpers.
package kd.fi.arapcommon.validator;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

public class BillDedupValidator {
    /** The switch pushArBusBillOnlyOnce: on when set to "true". */
    public static boolean isPushArBusBillOnlyOnce() {
        return "true".equalsIgnoreCase(StdConfig.get("pushArBusBillOnlyOnce"));
    }

    /** Deletes the ar_deduprecord row of that source bill and target bill. */
    public static void deleteDedupRecord(String srcBillType, long srcBillId, String targetEntity, long targetBillId) {
        DeleteServiceHelper.delete("ar_deduprecord", new QFilter[]{new QFilter("srcbilltype", "=", srcBillType),
                new QFilter("srcbillid", "=", srcBillId), new QFilter("targetbilltype", "=", targetEntity),
                new QFilter("targetbillid", "=", targetBillId)});
    }
}
