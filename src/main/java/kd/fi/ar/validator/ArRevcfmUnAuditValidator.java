package kd.fi.ar.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 收入确认单反审核校验
 */
public class ArRevcfmUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
