/*
 * Checks before the audit that a financial receivable bill's header totals agree with its rows:
 * amount with the entries' e_amount, recamount with the entries' e_recamount, and, when the bill
 * has plan rows, recamount with their planpricetax. An empty amount counts as zero. Each
 * disagreement adds its own message.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应收单审核校验
 */
public class FinarBillAudValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            BigDecimal recAmount = bill.getBigDecimal("recamount");
            if (bill.getBigDecimal("amount").compareTo(sum(entries, "e_amount")) != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据头金额与明细行金额合计不一致，请检查。",
                        "FinarBillAudValidator_0", "fi-ar-opplugin"));
            }
            if (recAmount.compareTo(sum(entries, "e_recamount")) != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据头应收金额与明细行应收金额合计不一致，请检查。",
                        "FinarBillAudValidator_1", "fi-ar-opplugin"));
            }
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
            if (!planEntries.isEmpty() && recAmount.compareTo(sum(planEntries, "planpricetax")) != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("收款计划的应收金额合计与单据头应收金额不一致，请检查。",
                        "FinarBillAudValidator_2", "fi-ar-opplugin"));
            }
        }
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }
}
