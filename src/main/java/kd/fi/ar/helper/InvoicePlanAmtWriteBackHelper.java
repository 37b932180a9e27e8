package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票计划金额反写
 */
public class InvoicePlanAmtWriteBackHelper {
    public static void writeBackSal(String action, DynamicObject[] bills) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
