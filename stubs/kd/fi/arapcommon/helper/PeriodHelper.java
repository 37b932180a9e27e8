// Replacement for the AR/AP library's period helper.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PeriodHelper {
    public static DynamicObject getPrevPeriod(long periodId) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }

    public static boolean before(DynamicObject period, DynamicObject other) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }

    public static boolean afterEquals(DynamicObject period, DynamicObject other) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }
}
