/*
 * Checks that on each revenue confirmation row, every confirmed figure has the same sign as its
 * base figure. validate sends each entry row to validateDirection and skips bills with no rows.
 * Each row stops at its first mismatch, but all rows are checked, so one bill can collect one
 * message per bad row.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收入确认单金额正负校验: 同一明细行上的“确认金额、确认税额、确认价税合计”需分别与“金额、税额、价税合计”方向保持一致
 */
public class RevCfmBillFxDirectionValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            // A null or empty entry collection leaves nothing to compare, so the bill passes.
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            for (DynamicObject entry : entries) {
                validateDirection(dataEntity, entry);
            }
        }
    }

    /**
     * 校验单据体方向一致性
     * @param dataEntity 数据包
     * @param entry 单据体行
     */
    private void validateDirection(ExtendedDataEntity dataEntity, DynamicObject entry) {
        BigDecimal amount = entry.getBigDecimal("e_amount");
        BigDecimal tax = entry.getBigDecimal("e_tax");
        BigDecimal pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
        BigDecimal confirmAmt = entry.getBigDecimal("e_confirmamt");
        BigDecimal confirmTax = entry.getBigDecimal("e_confirmtax");
        BigDecimal cfmPriceTax = entry.getBigDecimal("e_cfmpricetax");
        // A negative product means the two figures have opposite signs. For example, amount 100
        // with confirmAmt -20 gives -2000, which is an error. A null or zero on either side is
        // never flagged.
        if (confirmAmt != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0
                && amount.multiply(confirmAmt).compareTo(BigDecimal.ZERO) < 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("明细行的确认金额与金额方向需一致。", "RevCfmBillFxDirValidator_0", "fi-ar-opplugin"));
            // Returning here skips the tax and price-tax checks for this row only; later rows are
            // still validated.
            return;
        }
        if (confirmTax != null && tax != null && tax.compareTo(BigDecimal.ZERO) != 0
                && tax.multiply(confirmTax).compareTo(BigDecimal.ZERO) < 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("明细行的确认税额与税额方向需一致。", "RevCfmBillFxDirValidator_1", "fi-ar-opplugin"));
            return;
        }
        if (cfmPriceTax != null && pricetaxtotal != null && pricetaxtotal.compareTo(BigDecimal.ZERO) != 0
                && pricetaxtotal.multiply(cfmPriceTax).compareTo(BigDecimal.ZERO) < 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("明细行的确认价税合计与价税合计方向需一致。", "RevCfmBillFxDirValidator_2", "fi-ar-opplugin"));
        }
    }
}
