// Replacement for the AR/AP library's business bill write-off helper.
package kd.fi.arapcommon.service.buswoff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.bus.ArWoffService;
import kd.fi.arapcommon.util.StdConfig;

public class BusWoffHelper {
    /** The setting woffServiceV2 ("true" picks the newer write-off path); false when unset. */
    public static Boolean woffServiceV2() {
        return Boolean.parseBoolean(StdConfig.get("woffServiceV2"));
    }

    /** The older path: the same write-off of the bills' source business bills, in one call. */
    public static void doBusWoffFromFinAr(DynamicObject[] finBills) {
        ArWoffService woffService = new ArWoffService();
        if (!woffService.initWoffDetailInfo(finBills).isEmpty()) {
            woffService.genWoffBill();
        }
    }
}
