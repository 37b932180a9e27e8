package kd.fi.ar.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 核销记录取出库成本校验
 */
public class VerifyInventoryCostValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
