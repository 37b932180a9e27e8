package kd.fi.ar.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收入确认单生成服务
 */
public class RevCfmBillSerivceHelper {
    private static final RevCfmBillSerivceHelper INSTANCE = new RevCfmBillSerivceHelper();

    public static RevCfmBillSerivceHelper getInstance() {
        return INSTANCE;
    }

    public void genRevCfmBill(DynamicObject[] finArBills) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
