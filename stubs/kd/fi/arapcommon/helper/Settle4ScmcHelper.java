// Replacement for the AR/AP library's sales write-back dispatcher.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class Settle4ScmcHelper {
    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> paramList) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }

    /** Hands the financial receivable rows of sales orders to the sales order write-back. */
    public static void disposeArToSalOrder(List<Map<String, Object>> paramList, boolean isAudit) {
        invokeSales("sm", "SalOrderWriteBackService", "writeBackByFinAr", paramList, isAudit);
    }

    /** Hands the financial receivable rows to the sales contract write-back. */
    public static void disposeSaleCont(List<Map<String, Object>> paramList, boolean isAudit) {
        invokeSales("conm", "SalContractWriteBackService", "writeBackByFinAr", paramList, isAudit);
    }

    /** One call into a sales application (supply chain cloud) with the rows; an empty list calls nothing. */
    private static void invokeSales(String appId, String service, String method, List<Map<String, Object>> paramList,
            boolean isAudit) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        DispatchServiceHelper.invokeBizService("scmc", appId, service, method, paramList, isAudit);
    }
}
