/*
 * Checks the premium (retention) amount of a financial receivable bill before the audit, which
 * occupies, releases and pushes down exactly that amount: a non-zero premiumamt must have the sign
 * of recamount and must not be larger than it. A zero or empty premium passes.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应收单质保金审核校验
 */
public class FinArBillPremAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");
            if (premiumAmt.signum() == 0) {
                continue;
            }
            BigDecimal recAmount = bill.getBigDecimal("recamount");
            if (premiumAmt.signum() != recAmount.signum()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("质保金金额需与应收金额方向一致。",
                        "FinArBillPremAuditValidator_0", "fi-ar-opplugin"));
            } else if (premiumAmt.abs().compareTo(recAmount.abs()) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("质保金金额不能大于应收金额。",
                        "FinArBillPremAuditValidator_1", "fi-ar-opplugin"));
            }
        }
    }
}
