// Replacement for the AR/AP library's reverse-close log record builder.
package kd.fi.arapcommon.indicatorcalc;

import kd.bos.dataentity.entity.DynamicObject;

public class ReverseCloseRecordGenerateHelper {
    public static DynamicObject genRecord(Long orgId, Long periodId, String appNum) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }
}
