package kd.fi.ar.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 坏账损失单自动结算服务
 */
public class BaddebtLossAutoSettleService implements IAutoSettleService {
    @Override
    public void autoSettle(DynamicObject lossBill, boolean flag) {
        throw new UnsupportedOperationException("Bad-debt loss audit, and the settlement it rests on");
    }

    @Override
    public void batchAutoSettle(Set<Long> mainBillIds, String asstEntity, Set<Long> asstBillIds, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("Bad-debt loss audit, and the settlement it rests on");
    }
}
