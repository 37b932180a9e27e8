// Replacement for the AR/AP library's concurrency lock helper.
package kd.fi.arapcommon.service.concurrency;

import java.util.Set;

public class ConcurrencyCtrlUtil {
    public static void addCtrlInTX(String entity, String opKey, Set<Long> ids) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
