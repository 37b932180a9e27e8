// Replacement for the AR/AP library's inter-company coordination service.
package kd.fi.arapcommon.service.fin;

import kd.bos.dataentity.entity.DynamicObject;

public class FinCoordinationService {
    public void kdtxCoordination(DynamicObject[] bills) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
