// Replacement for the AR/AP library's sales write-back dispatcher.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class Settle4ScmcHelper {
    /** Hands the revenue confirmation write-back maps to the sales order service of the sales application. */
    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> paramList) {
        invokeSales("sm", "SalOrderWriteBackService", "writeBackByArRevcfm", paramList);
    }

    /** Hands the financial receivable rows of sales orders to the sales order write-back. */
    public static void disposeArToSalOrder(List<Map<String, Object>> paramList, boolean isAudit) {
        invokeSales("sm", "SalOrderWriteBackService", "writeBackByFinAr", paramList, isAudit);
    }

    /** Hands the financial receivable rows to the sales contract write-back. */
    public static void disposeSaleCont(List<Map<String, Object>> paramList, boolean isAudit) {
        invokeSales("conm", "SalContractWriteBackService", "writeBackByFinAr", paramList, isAudit);
    }

    /**
     * One call into a sales application (supply chain cloud) with the rows and any further arguments; an empty
     * list calls nothing.
     */
    private static void invokeSales(String appId, String service, String method, List<Map<String, Object>> paramList,
            Object... more) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        Object[] params = new Object[more.length + 1];
        params[0] = paramList;
        System.arraycopy(more, 0, params, 1, more.length);
        DispatchServiceHelper.invokeBizService("scmc", appId, service, method, params);
    }
}
