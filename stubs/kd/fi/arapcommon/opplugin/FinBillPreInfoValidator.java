// Replacement for the AR/AP library's check of a financial bill's pre-receipt rows.
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.validate.AbstractValidator;

public class FinBillPreInfoValidator extends AbstractValidator {
    /** true for the receivable side. */
    private final boolean isAr;

    public FinBillPreInfoValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
