// Replacement for the AR/AP library's stored-state check on audit.
package kd.fi.arapcommon.nextperiod.validator;

import kd.bos.entity.validate.AbstractValidator;

public class AuditDataChangeValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }
}
