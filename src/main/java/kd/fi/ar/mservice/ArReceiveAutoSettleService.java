package kd.fi.ar.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收与收款/预收按核心单据自动结算服务
 */
public class ArReceiveAutoSettleService implements IAutoSettleService {
    @Override
    public void autoSettle(DynamicObject bill, boolean flag) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    @Override
    public void batchAutoSettle(Set<Long> mainBillIds, String asstEntity, Set<Long> asstBillIds, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
