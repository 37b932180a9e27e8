// Replacement for the AR/AP library's inter-company coordination service.
package kd.fi.arapcommon.service.fin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class FinCoordinationService {
    private static final Log logger = LogFactory.getLog(FinCoordinationService.class);

    private final boolean isAr;

    public FinCoordinationService(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * Hands each bill whose trading partner (asstact) is an internal company to that company's other side
     * (payable for a receivable bill), one call per bill; the other bills are skipped.
     */
    public void kdtxCoordination(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long targetOrgId = bill.getLong("asstact.internalcompany");
            if (targetOrgId == 0L) {
                continue;
            }
            Map<String, Object> param = new HashMap<>();
            param.put("billentity", bill.getDataEntityType().getName());
            param.put("billid", bill.getLong("id"));
            param.put("billno", bill.getString("billno"));
            param.put("org", bill.getLong("org"));
            param.put("targetorg", targetOrgId);
            param.put("currency", bill.getLong("currency"));
            param.put("amount", bill.getBigDecimal("amount"));
            param.put("recamount", bill.getBigDecimal("recamount"));
            logger.info("FinCoordinationService.kdtxCoordination bill {} to org {}", bill.getLong("id"), targetOrgId);
            DispatchServiceHelper.invokeBizService("fi", isAr ? "ap" : "ar", "FinCoordinationService",
                    "kdtxCoordination", param);
        }
    }
}
