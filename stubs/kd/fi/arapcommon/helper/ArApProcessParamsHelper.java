// Replacement for the AR/AP library's sales write-back parameter builder.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApProcessParamsHelper {
    public static void processArToSm(List<Map<String, Object>> paramList, DynamicObject[] bills, boolean isAudit) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static void processRevcfmToSmParams(List<Map<String, Object>> paramList, DynamicObject[] bills, boolean isAudit) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
