// Replacement for the AR/AP library's check of a financial bill's pre-receipt rows.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Each preentry row with a non-zero y_settleamt must name an existing bill of its y_billtype, and
 * the rows' total must not be larger than the bill's amount (recamount on the receivable side,
 * pricetaxtotal on the payable side), compared by size.
 */
public class FinBillPreInfoValidator extends AbstractValidator {
    /** true for the receivable side. */
    private final boolean isAr;

    public FinBillPreInfoValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection preEntries = bill.getDynamicObjectCollection("preentry");
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < preEntries.size(); i++) {
                DynamicObject row = preEntries.get(i);
                BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                if (settleAmt.signum() == 0) {
                    continue;
                }
                total = total.add(settleAmt);
                String billType = row.getString("y_billtype");
                if (StringUtils.isEmpty(billType) || !QueryServiceHelper.exists(billType,
                        new QFilter[] {new QFilter("id", "=", row.getLong("y_billid"))})) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("预收票据第{0}行关联的单据{1}不存在，请检查。",
                            "FinBillPreInfoValidator_0", "fi-arapcommon", i + 1, row.getString("y_billno")));
                }
            }
            BigDecimal billAmt = bill.getBigDecimal(isAr ? "recamount" : "pricetaxtotal");
            if (total.abs().compareTo(billAmt.abs()) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("预收票据的结算金额合计超过了单据金额，请检查。",
                        "FinBillPreInfoValidator_1", "fi-arapcommon"));
            }
        }
    }
}
