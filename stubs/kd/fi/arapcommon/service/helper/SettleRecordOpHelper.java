// Replacement for the AR/AP library's settle record operation helper.
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleRecordOpHelper {
    public static void sumbitStatusSettleRecordAudit(List<DynamicObject> records, String entity) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
