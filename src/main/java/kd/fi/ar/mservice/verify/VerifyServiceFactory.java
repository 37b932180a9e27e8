package kd.fi.ar.mservice.verify;

import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 核销服务工厂
 */
public class VerifyServiceFactory {
    public static AbstractVerifyTemplate getService(String verifyRelation) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
