// Replacement for the AR/AP library's app parameter reader.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

public class SystemParameterHelper {
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
