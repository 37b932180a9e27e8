// Replacement for the AR/AP library's kit (suite) row check.
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.validate.AbstractValidator;

public class ArApSuiteValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
