// Replacement for the AR/AP library's unfinished distributed transaction check.
package kd.fi.arapcommon.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;

public class UnFinishECValidator extends AbstractValidator {
    /** Rejects each bill of the operation's entity that has an ar_unfinishedtx row (billtype = the entity, billid). */
    @Override
    public void validate() {
        Set<Long> ids = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            ids.add(dataEntity.getDataEntity().getLong("id"));
        }
        Set<Long> unfinished = TxSettleServiceHelper.queryUnfinishedBillIds(entityKey, ids);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (unfinished.contains(dataEntity.getDataEntity().getLong("id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据存在未完成的分布式事务，请稍后再试。",
                        "UnFinishECValidator_0", "fi-arapcommon", new Object[0]));
            }
        }
    }
}
