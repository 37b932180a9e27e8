// Replacement for the AR/AP library's premium lock write-back helper.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class FinArExitPremiumWBServiceHelper {
    public static void occupy(DynamicObject finBill, BigDecimal amount) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static void release(DynamicObject finBill, BigDecimal amount) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
