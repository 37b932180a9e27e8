// Replacement for the AR/AP library's business bill write-off service.
package kd.fi.arapcommon.service.bus;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ArWoffService {
    public Set<Long> initWoffDetailInfo(DynamicObject[] finBills) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public void genWoffBill() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
