// Replacement for the AR/AP library's sales write-back dispatcher.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class Settle4ScmcHelper {
    /** Hands the revenue confirmation write-back maps to the sales order service of the sales application. */
    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> paramList) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalOrderWriteBackService", "writeBackByArRevcfm", paramList);
    }

    public static void disposeArToSalOrder(List<Map<String, Object>> paramList, boolean isAudit) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static void disposeSaleCont(List<Map<String, Object>> paramList, boolean isAudit) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
