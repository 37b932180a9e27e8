package kd.fi.ar.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应收单与暂估应收单数量金额容差校验
 */
public class FinArToBusQtyAndAmtToleranceValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
