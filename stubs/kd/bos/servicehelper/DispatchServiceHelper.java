// Stand-in for the platform's calls into other applications: two are served from the store, the rest are recorded.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        if ("GetControlDateByOrg".equals(methodName)) {
            return controlDates((Collection<Object>) params[1]);
        }
        if ("getParentCost".equals(methodName)) {
            return parentCost((Map<Long, Set<Long>>) params[0]);
        }
        DynamicObject call = BusinessDataServiceHelper.newDynamicObject("bos_bizservicecall");
        call.set("cloud", cloudId);
        call.set("app", appId);
        call.set("service", serviceName);
        call.set("method", methodName);
        call.set("params", JSON.toJSONString(params));
        SaveServiceHelper.save(new DynamicObject[]{call});
        return null;
    }

    /** {"data": org id -> "yyyy-MM-dd"} from the dmw_controldate rows of those orgs. */
    private static Map<String, Object> controlDates(Collection<Object> orgIds) {
        Map<Long, String> dates = new HashMap<>();
        for (DynamicObject row : DataStore.rows("dmw_controldate")) {
            long orgId = row.getLong("org");
            if (orgIds.stream().anyMatch(id -> Values.same(id, orgId)) && row.getDate("controldate") != null) {
                dates.put(orgId, Values.formatDate(row.getDate("controldate")));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", dates);
        return result;
    }

    /**
     * Parent verify record id -> its kit children's summed cost and that sum per parent base unit. A child costs its
     * outbound row's cal_costrecord unitactualcost times its verifybaseqty, else its stored inventorycost. A parent
     * without children or quantity gets no cost.
     */
    private static Map<Long, Map<String, BigDecimal>> parentCost(Map<Long, Set<Long>> parentToChildren) {
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>();
        parentToChildren.forEach((parentId, childIds) -> {
            DynamicObject parent = DataStore.find("cal_salwfrecord", parentId);
            BigDecimal qty = parent == null ? BigDecimal.ZERO : parent.getBigDecimal("verifybaseqty");
            if (childIds == null || qty.signum() == 0) {
                return;
            }
            BigDecimal cost = BigDecimal.ZERO;
            for (Long childId : childIds) {
                DynamicObject child = DataStore.find("cal_salwfrecord", childId);
                if (child != null) {
                    BigDecimal unitCost = unitActualCost(child.getLong("billid"), child.getLong("billentryid"));
                    cost = cost.add(unitCost == null ? child.getBigDecimal("inventorycost")
                            : unitCost.multiply(child.getBigDecimal("verifybaseqty")));
                }
            }
            Map<String, BigDecimal> costs = new HashMap<>();
            costs.put("actualCost", cost);
            costs.put("baseUnitActualCost", cost.divide(qty, 10, RoundingMode.HALF_UP));
            result.put(parentId, costs);
        });
        return result;
    }

    /** The unitactualcost of the cal_costrecord row of that outbound bill row; null when there is none. */
    private static BigDecimal unitActualCost(long billId, long billEntryId) {
        for (DynamicObject costRecord : DataStore.rows("cal_costrecord")) {
            if (costRecord.getLong("bizbillid") != billId) {
                continue;
            }
            for (DynamicObject row : costRecord.getDynamicObjectCollection("entry")) {
                if (row.getLong("bizbillentryid") == billEntryId && row.get("unitactualcost") != null) {
                    return row.getBigDecimal("unitactualcost");
                }
            }
        }
        return null;
    }
}
