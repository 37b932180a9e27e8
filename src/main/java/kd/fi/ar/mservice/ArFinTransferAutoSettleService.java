package kd.fi.ar.mservice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 转移应收单自动结算服务
 */
public class ArFinTransferAutoSettleService {
    public void autoSettle(DynamicObject transferBill, boolean flag) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
