// Replacement for the AR/AP library's financial bill service factory.
package kd.fi.arapcommon.factory;

import kd.fi.arapcommon.service.fin.FinCoordinationService;

public class FinBillFactory {
    public static FinCoordinationService getCoordinationService(boolean isAr) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
