// Replacement for the AR/AP library's close record service.
package kd.fi.arapcommon.service;

import java.util.Date;

public class CloseRecordService {
    private final String appNum;

    public CloseRecordService(String appNum) {
        this.appNum = appNum;
    }

    public void deleteCloseRecordByAntiClose(Long orgId, Date closeDate) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }
}
