/*
 * Checks a financial receivable bill pushed from business (estimated) receivable bills: each row
 * whose source is an ar_busbill row (header sourcebilltype, row e_srcentryid) may take no more
 * quantity and no more amount than that business row holds, compared by size. The business rows
 * of all bills are read in one query; a row whose source row is no longer there is not compared.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务应收单与暂估应收单数量金额容差校验
 */
public class FinArToBusQtyAndAmtToleranceValidator extends AbstractValidator {
    private static final String BUS_BILL = "ar_busbill";

    @Override
    public void validate() {
        Set<Long> srcEntryIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!BUS_BILL.equals(bill.getString("sourcebilltype"))) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (entry.getLong("e_srcentryid") != 0L) {
                    srcEntryIds.add(entry.getLong("e_srcentryid"));
                }
            }
        }
        if (srcEntryIds.isEmpty()) {
            return;
        }
        // 暂估应收单分录：分录ID -> 数量、价税合计、单号
        Map<Long, DynamicObject> busRows = new HashMap<>(srcEntryIds.size());
        DynamicObjectCollection rows = QueryServiceHelper.query(BUS_BILL,
                "billno, entry.id as entryid, entry.e_quantity as qty, entry.e_recamount as amt",
                new QFilter[] {new QFilter("entry.id", "in", srcEntryIds)});
        for (DynamicObject row : rows) {
            busRows.put(row.getLong("entryid"), row);
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!BUS_BILL.equals(bill.getString("sourcebilltype"))) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                DynamicObject busRow = busRows.get(entry.getLong("e_srcentryid"));
                if (entry.getLong("e_srcentryid") == 0L || busRow == null) {
                    continue;
                }
                if (exceeds(entry.getBigDecimal("e_quantity"), busRow.getBigDecimal("qty"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行的数量超过了暂估应收单{1}对应行的数量。",
                            "FinArToBusQtyAndAmtToleranceValidator_0", "fi-ar-opplugin", i + 1, busRow.getString("billno")));
                }
                if (exceeds(entry.getBigDecimal("e_recamount"), busRow.getBigDecimal("amt"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行的应收金额超过了暂估应收单{1}对应行的价税合计。",
                            "FinArToBusQtyAndAmtToleranceValidator_1", "fi-ar-opplugin", i + 1, busRow.getString("billno")));
                }
            }
        }
    }

    private static boolean exceeds(BigDecimal value, BigDecimal limit) {
        return value.abs().compareTo(limit.abs()) > 0;
    }
}
