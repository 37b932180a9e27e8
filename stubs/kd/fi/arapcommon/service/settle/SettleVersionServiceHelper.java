// Replacement for the AR/AP library's settle version helper.
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleVersionServiceHelper {
    /**
     * Settle version "1" marks a bill of the old settlement, which has no plan-row settlement. A
     * missing bill (a deleted source) is not old: the caller drops it in a later step.
     */
    private static final String OLD_VERSION = "1";

    public static boolean isOldVersion(DynamicObject finBill) {
        return finBill != null && OLD_VERSION.equals(finBill.getString("settleversion"));
    }
}
