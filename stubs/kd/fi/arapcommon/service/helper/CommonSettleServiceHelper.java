// Replacement for the AR/AP library's common settlement helper.
package kd.fi.arapcommon.service.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

public class CommonSettleServiceHelper {
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String entity, boolean isAsst) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static Map<Long, Long> queryAllDimensionIds(String entity, Set<Long> billIds) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static void fillAsstDimensionValuesForAllDims(List<BillSettleVO> vos, DynamicObject[] asstBills, String asstEntity,
            String entryKey, Collection<Long> dimIds, Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static void fillMainDimensionValuesPerBill(List<BillSettleVO> vos, DynamicObject[] mainBills, String entity,
            int settleEntry, Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
