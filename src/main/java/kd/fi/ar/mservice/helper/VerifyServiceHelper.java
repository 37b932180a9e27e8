package kd.fi.ar.mservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销服务工具
 */
public class VerifyServiceHelper {
    public static final String BASE_UNIT_ACTUAL_COST = "baseUnitActualCost";
    public static final String ACTUAL_COST = "actualCost";

    /**
     * Sums the stored e_inventorycost of the records' ar_revcfmbill entries: revenue bill id -> bill entry id -> cost.
     * Entries without a cost add nothing.
     */
    public static Map<Long, Map<Long, BigDecimal>> getRevcfmInventoryCost(List<Long> verifyRecordIds) {
        Map<Long, Map<Long, BigDecimal>> result = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", verifyRecordIds);
        filter.and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));
        for (DynamicObject row : QueryServiceHelper.query("cal_salwfrecord",
                "entry.e_billid as billid,entry.e_billentryid as entryid,entry.e_inventorycost as cost", filter.toArray())) {
            if (row.get("cost") != null) {
                result.computeIfAbsent(row.getLong("billid"), k -> new HashMap<>(16))
                        .merge(row.getLong("entryid"), row.getBigDecimal("cost"), BigDecimal::add);
            }
        }
        return result;
    }

    /**
     * Actual cost of each verify record from the cost record of its outbound bill (cal_costrecord: bizbillid, entry rows
     * bizbillentryid and unitactualcost): baseUnitActualCost = unitactualcost, actualCost = unitactualcost x verifybaseqty.
     * A record whose outbound entry has no cost row is left out. The cost record is found by the outbound bill alone, so
     * the bill dates are not needed.
     */
    public static Map<Long, Map<String, BigDecimal>> getCostRecordActualCostByBatch(Map<Long, List<Long>> mainBillIdToRecordIds,
            Map<Long, Date> mainBillIdToBillDate) {
        Map<Long, Map<Long, BigDecimal>> unitCosts = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord",
                "bizbillid,entry.bizbillentryid as entryid,entry.unitactualcost as unitcost",
                new QFilter[]{new QFilter("bizbillid", "in", mainBillIdToRecordIds.keySet())})) {
            if (row.get("unitcost") != null) {
                unitCosts.computeIfAbsent(row.getLong("bizbillid"), k -> new HashMap<>(16))
                        .put(row.getLong("entryid"), row.getBigDecimal("unitcost"));
            }
        }
        List<Long> recordIds = new ArrayList<>(16);
        mainBillIdToRecordIds.values().forEach(recordIds::addAll);
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(16);
        for (DynamicObject record : QueryServiceHelper.query("cal_salwfrecord", "id,billid,billentryid,verifybaseqty",
                new QFilter[]{new QFilter("id", "in", recordIds)})) {
            BigDecimal unitCost = unitCosts.getOrDefault(record.getLong("billid"), new HashMap<>(0))
                    .get(record.getLong("billentryid"));
            if (unitCost == null) {
                continue;
            }
            BigDecimal qty = record.getBigDecimal("verifybaseqty");
            Map<String, BigDecimal> cost = new HashMap<>(2);
            cost.put(BASE_UNIT_ACTUAL_COST, unitCost);
            cost.put(ACTUAL_COST, unitCost.multiply(qty));
            result.put(record.getLong("id"), cost);
        }
        return result;
    }

    /** The base-unit actual cost of each costed record; a record without a cost is left out. */
    public static Map<Long, BigDecimal> getBaseUnitActualCostByBatch(Map<Long, List<Long>> mainBillIdToRecordIds,
            Map<Long, Date> mainBillIdToBillDate) {
        Map<Long, BigDecimal> result = new HashMap<>(16);
        getCostRecordActualCostByBatch(mainBillIdToRecordIds, mainBillIdToBillDate)
                .forEach((id, cost) -> result.put(id, cost.get(BASE_UNIT_ACTUAL_COST)));
        return result;
    }

    /** Groups the verify records by their verifyrelation, in the records' order. */
    public static Map<String, List<DynamicObject>> classfyByRelation(DynamicObject[] verifyRecords) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>(4);
        for (DynamicObject record : verifyRecords) {
            result.computeIfAbsent(record.getString("verifyrelation"), k -> new ArrayList<>(16)).add(record);
        }
        return result;
    }
}
