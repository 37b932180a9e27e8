/*
 * Refuses the trading-tax back-fill for any bill whose billstatus is C, adding one localized error
 * for each such bill; getFieldKeyList names the only field this check reads.
 */
package kd.fi.ar.validator;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应收单交易税回填校验：已审核单据的金额已确定，不允许回填交易税金
 */
public class FinArTradingTaxValidator extends AbstractValidator {
    private static final String AUDITED = "C";

    public static List<String> getFieldKeyList() {
        return Collections.singletonList("billstatus");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // The constant is on the left, so a null status compares false and the bill passes.
            if (AUDITED.equals(dataEntity.getDataEntity().getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据已审核，不能回填交易税金。",
                        "FinArTradingTaxValidator_0", "fi-ar-opplugin"));
            }
        }
    }
}
