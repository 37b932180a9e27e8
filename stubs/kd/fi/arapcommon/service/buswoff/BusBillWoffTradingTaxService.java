// Replacement for the AR/AP library's reversal bill trading-tax service.
package kd.fi.arapcommon.service.buswoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BusBillWoffTradingTaxService {
    public static void addTradingTaxFields(List<String> fieldKeys) {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }

    public void processWoffBillTradingTax(DynamicObject[] woffBills, boolean isAudit) {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }
}
