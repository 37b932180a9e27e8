package kd.fi.ar.mservice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 质保金应收单自动结算服务
 */
public class ArPremAutoSettleService {
    public void batchAutoSettle(DynamicObject[] premiumBills, boolean flag) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
