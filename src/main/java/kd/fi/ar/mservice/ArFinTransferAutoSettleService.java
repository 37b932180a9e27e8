package kd.fi.ar.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 转移应收单自动结算服务: settles a transfer bill against the ar_finarbill it was transferred from.
 */
public class ArFinTransferAutoSettleService extends AbstractSrcFinArAutoSettleService {
    public ArFinTransferAutoSettleService() {
        super(SettleRelationEnum.TRANSFERSETTLE);
    }

    public void autoSettle(DynamicObject transferBill, boolean flag) {
        settleWithSource(transferBill.getLong("id"));
    }
}
