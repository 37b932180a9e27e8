// Replacement for the AR/AP library's app parameter reader.
package kd.fi.arapcommon.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The app parameters of an org are the fields of its ar_appparam row (org, ar_003, ar_013, ...). */
public class SystemParameterHelper {
    /** Flags that read false when the org's row does not set them. */
    private static final Map<String, Object> DEFAULTS = Collections.singletonMap("ar_013", Boolean.FALSE);

    /**
     * Org id -> the requested parameters of each org that has an ar_appparam row; orgs without one are
     * left out. Only the receivable side is here, so isAr is not read.
     */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        Map<Long, Map<String, Object>> result = new HashMap<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("ar_appparam", "org," + String.join(",", keys),
                new QFilter[] {new QFilter("org", "in", orgIds)})) {
            Map<String, Object> params = new HashMap<>(keys.length);
            for (String key : keys) {
                Object value = row.get(key);
                params.put(key, value == null ? DEFAULTS.get(key) : value);
            }
            result.put(row.getLong("org"), params);
        }
        return result;
    }
}
