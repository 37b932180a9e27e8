// Replacement for the AR/AP library's stored-state check on audit.
package kd.fi.arapcommon.nextperiod.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AuditDataChangeValidator extends AbstractValidator {
    /** Rejects a bill whose stored status is no longer submitted (B): it was changed or audited meanwhile. */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject stored = QueryServiceHelper.queryOne(getEntityKey(), "id,billstatus",
                    new QFilter[]{new QFilter("id", "=", bill.getPkValue())});
            if (stored == null || !"B".equals(stored.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s的数据已变化，不是已提交状态，不能审核。",
                        "AuditDataChangeValidator_0", "fi-arapcommon"), bill.getString("billno")));
            }
        }
    }
}
