package kd.fi.ar.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 核销记录取出库成本校验
 */
public class VerifyInventoryCostValidator extends AbstractValidator {
    /** A vouchered record cannot take a new cost; a record without a base currency has no precisions to round it to. */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            if (record.getBoolean("isvoucher")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已生成凭证的核销记录无法获取成本。",
                        "VerifyInventoryCostValidator_0", "fi-ar-opplugin", new Object[0]));
            } else if (record.getDynamicObject("basecurrency") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核销记录的本位币为空，无法获取成本。",
                        "VerifyInventoryCostValidator_1", "fi-ar-opplugin", new Object[0]));
            }
        }
    }
}
