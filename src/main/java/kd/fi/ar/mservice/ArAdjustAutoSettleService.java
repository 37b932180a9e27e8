package kd.fi.ar.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 调账单自动结算服务: settles an adjustment bill against the ar_finarbill it adjusts (rows and, after the audit's
 * plan split, plan rows).
 */
public class ArAdjustAutoSettleService extends AbstractSrcFinArAutoSettleService {
    public ArAdjustAutoSettleService() {
        super(SettleRelationEnum.ADJUSTSETTLE);
    }

    public void autoSettle(DynamicObject adjustBill, boolean flag) {
        settleWithSource(adjustBill.getLong("id"));
    }
}
