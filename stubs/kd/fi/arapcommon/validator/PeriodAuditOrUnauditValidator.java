// Replacement for the AR/AP library's period check on audit.
package kd.fi.arapcommon.validator;

import kd.bos.entity.validate.AbstractValidator;

public class PeriodAuditOrUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }
}
