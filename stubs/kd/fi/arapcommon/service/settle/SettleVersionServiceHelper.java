// Replacement for the AR/AP library's settle version helper.
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleVersionServiceHelper {
    public static boolean isOldVersion(DynamicObject finBill) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
