// Replacement for the AR/AP library's concurrency lock helper.
package kd.fi.arapcommon.service.concurrency;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConcurrencyCtrlUtil {
    private static final Log logger = LogFactory.getLog(ConcurrencyCtrlUtil.class);

    /**
     * Stands for the platform's distributed lock held until the transaction ends: one operation runs at a
     * time here, so the lock is only logged and none is taken.
     */
    public static void addCtrlInTX(String entity, String opKey, Set<Long> ids) {
        logger.info("ConcurrencyCtrlUtil.addCtrlInTX lock {} {} {}", entity, opKey, ids);
    }
}
