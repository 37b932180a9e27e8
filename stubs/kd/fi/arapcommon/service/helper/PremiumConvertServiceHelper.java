// Replacement for the AR/AP library's premium push-down helper.
package kd.fi.arapcommon.service.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PremiumConvertServiceHelper {
    public static void pushAndSave(Map<Long, DynamicObject> billsById, String entity) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
