// Replacement for the AR/AP library's unfinished distributed transaction check.
package kd.fi.arapcommon.validator;

import kd.bos.entity.validate.AbstractValidator;

public class UnFinishECValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
