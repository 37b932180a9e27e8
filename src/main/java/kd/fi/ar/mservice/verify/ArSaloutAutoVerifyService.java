package kd.fi.ar.mservice.verify;

import kd.fi.arapcommon.service.IAutoVerifyService;

/**
 * 销售出库与收入确认单自动核销服务
 */
public class ArSaloutAutoVerifyService implements IAutoVerifyService {
    @Override
    public void unAutoVerify(Object[] billPks, boolean flag) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
