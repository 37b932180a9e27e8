package kd.fi.ar.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结算服务工具
 */
public class SettleServiceHelper {
    public static Map<String, Set<Long>> getRecedBillIdsByCoreBill(List<DynamicObject> finArBills,
            Map<Long, Map<String, Object>> orgIdToParams) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static Map<String, Set<Long>> getRecBillIdsByCoreBill(List<DynamicObject> finArBills,
            Map<Long, Map<String, Object>> orgIdToParams) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
