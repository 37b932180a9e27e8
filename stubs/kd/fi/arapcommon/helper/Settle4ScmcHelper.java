// Replacement for the AR/AP library's sales write-back dispatcher.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

public class Settle4ScmcHelper {
    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> paramList) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }

    public static void disposeArToSalOrder(List<Map<String, Object>> paramList, boolean isAudit) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static void disposeSaleCont(List<Map<String, Object>> paramList, boolean isAudit) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
