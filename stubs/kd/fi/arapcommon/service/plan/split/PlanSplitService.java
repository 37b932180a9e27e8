// Replacement for the AR/AP library's plan split service.
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;

/**
 * Splits a bill's detail rows ("entry") into plan rows: one per group of rows that agree on the
 * dimension fields, in the order the groups first appear. A reference groups by its pk and a
 * missing value groups with 0, as the getters read it.
 */
public class PlanSplitService {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final DynamicObject bill;
    /** Detail fields that group the rows, in order. */
    private final List<String> dimensionFields;

    public PlanSplitService(DynamicObject bill, List<String> dimensionFields) {
        this.bill = bill;
        this.dimensionFields = dimensionFields;
    }

    /**
     * One plan row per group: its price-tax totals (Σe_recamount, Σe_reclocalamt), the bill's due
     * date and its share of the bill's total in percent to 2 places, the last row taking what the
     * others leave of 100.
     */
    public List<PlanRowData> execute() {
        Map<List<Object>, DetailGroupData> groups = new LinkedHashMap<>(4);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            List<Object> key = new ArrayList<>(dimensionFields.size());
            for (String field : dimensionFields) {
                key.add(groupKey(entry.get(field)));
            }
            DetailGroupData group = groups.get(key);
            if (group == null) {
                group = new DetailGroupData();
                for (String field : dimensionFields) {
                    group.getDimensionMap().put(field, entry.get(field));
                }
                groups.put(key, group);
            }
            BigDecimal amount = entry.getBigDecimal("e_recamount");
            group.setPriceTaxTotal(group.getPriceTaxTotal().add(amount));
            group.setPriceTaxTotalLocal(group.getPriceTaxTotalLocal().add(entry.getBigDecimal("e_reclocalamt")));
            total = total.add(amount);
        }
        List<PlanRowData> rows = new ArrayList<>(groups.size());
        BigDecimal rateLeft = HUNDRED;
        int index = 0;
        for (DetailGroupData group : groups.values()) {
            BigDecimal rate;
            if (++index == groups.size()) {
                rate = rateLeft;
            } else {
                rate = total.signum() == 0 ? BigDecimal.ZERO
                        : group.getPriceTaxTotal().multiply(HUNDRED).divide(total, 2, RoundingMode.HALF_UP);
                rateLeft = rateLeft.subtract(rate);
            }
            PlanRowData row = new PlanRowData();
            row.setGroupData(group);
            row.setDueDate(bill.getDate("duedate"));
            row.setRate(rate.setScale(2, RoundingMode.HALF_UP));
            rows.add(row);
        }
        return rows;
    }

    /** A reference stands for its pk; numbers compare by value, and a missing value counts as 0. */
    private static Object groupKey(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros();
        }
        return value;
    }
}
