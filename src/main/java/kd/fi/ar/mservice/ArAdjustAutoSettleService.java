package kd.fi.ar.mservice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调账单自动结算服务
 */
public class ArAdjustAutoSettleService {
    public void autoSettle(DynamicObject adjustBill, boolean flag) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
