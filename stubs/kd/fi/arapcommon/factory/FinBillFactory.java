// Replacement for the AR/AP library's financial bill service factory.
package kd.fi.arapcommon.factory;

import kd.fi.arapcommon.service.fin.FinCoordinationService;

public class FinBillFactory {
    /** The coordination service of the receivable (true) or payable (false) side. */
    public static FinCoordinationService getCoordinationService(boolean isAr) {
        return new FinCoordinationService(isAr);
    }
}
