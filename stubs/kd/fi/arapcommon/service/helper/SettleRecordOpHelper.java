// Replacement for the AR/AP library's settle record operation helper.
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class SettleRecordOpHelper {
    /** Audits the submitted settle records through the audit operation of their entity; a failure throws. */
    public static void sumbitStatusSettleRecordAudit(List<DynamicObject> records, String entity) {
        Object[] pks = records.stream().map(DynamicObject::getPkValue).toArray();
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("audit", entity, pks, OperateOption.create()));
    }
}
