package kd.fi.ar.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应收单质保金审核校验
 */
public class FinArBillPremAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
