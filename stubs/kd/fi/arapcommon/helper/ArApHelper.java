// Replacement for the AR/AP library's settle parameter reader.
package kd.fi.arapcommon.helper;

import java.util.Map;
import java.util.Set;

public class ArApHelper {
    public static Map<Long, Integer> batchGetArSettleParam(Set<Long> orgIds) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static Integer getArSettleParam(Long orgId) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
