// Replacement for the AR/AP library's duplicate-push record helpers.
package kd.fi.arapcommon.validator;

public class BillDedupValidator {
    public static boolean isPushArBusBillOnlyOnce() {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }

    public static void deleteDedupRecord(String srcBillType, long srcBillId, String targetEntity, long targetBillId) {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }
}
