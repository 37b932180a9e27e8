package kd.fi.ar.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 质保金应收单自动结算服务: settles each premium bill against the ar_finarbill it was pushed from.
 */
public class ArPremAutoSettleService extends AbstractSrcFinArAutoSettleService {
    public ArPremAutoSettleService() {
        super(SettleRelationEnum.PREMIUMSETTLE);
    }

    public void batchAutoSettle(DynamicObject[] premiumBills, boolean flag) {
        for (DynamicObject premiumBill : premiumBills) {
            settleWithSource(premiumBill.getLong("id"));
        }
    }
}
