package kd.fi.ar.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应收单审核校验
 */
public class FinarBillAudValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
