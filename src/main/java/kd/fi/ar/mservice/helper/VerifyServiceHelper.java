package kd.fi.ar.mservice.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销服务工具
 */
public class VerifyServiceHelper {
    public static Map<Long, Map<Long, BigDecimal>> getRevcfmInventoryCost(List<Long> verifyRecordIds) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }

    public static Map<Long, Map<String, BigDecimal>> getCostRecordActualCostByBatch(Map<Long, List<Long>> mainBillIdToRecordIds,
            Map<Long, Date> mainBillIdToBillDate) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }

    public static Map<Long, BigDecimal> getBaseUnitActualCostByBatch(Map<Long, List<Long>> mainBillIdToRecordIds,
            Map<Long, Date> mainBillIdToBillDate) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }

    public static Map<String, List<DynamicObject>> classfyByRelation(DynamicObject[] verifyRecords) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
