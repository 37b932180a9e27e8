// Replacement for the AR/AP library's business bill write-off helper.
package kd.fi.arapcommon.service.buswoff;

import kd.bos.dataentity.entity.DynamicObject;

public class BusWoffHelper {
    public static Boolean woffServiceV2() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static void doBusWoffFromFinAr(DynamicObject[] finBills) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
