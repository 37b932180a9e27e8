package kd.fi.ar.mservice.verify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 收入确认单核销模板
 */
public class ArRevcfmVerifyTemplate extends AbstractVerifyTemplate {
    @Override
    public void unVerify(DynamicObject[] verifyRecords) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
