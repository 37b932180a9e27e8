// Replacement for the AR/AP library's balance service.
package kd.fi.arapcommon.service;

import java.util.Date;

public class BalanceService {
    private final String appNum;

    public BalanceService(String appNum) {
        this.appNum = appNum;
    }

    public void deleteBalanceByClose(Long orgId, Date closeDate) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }
}
