package kd.fi.ar.mservice.verify;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 核销服务工厂
 */
public class VerifyServiceFactory {
    /** The template of a verify relation: the two relations between receivable bills of one kind, self and write-off. */
    public static AbstractVerifyTemplate getService(String verifyRelation) {
        if ("arfinself".equals(verifyRelation) || "finarwrittenoff".equals(verifyRelation)) {
            return new ArRevcfmVerifyTemplate();
        }
        throw new KDBizException(ResManager.loadKDString("不支持的核销关系：%s。", "VerifyServiceFactory_0",
                "fi-ar-mservice", new Object[]{verifyRelation}));
    }
}
