// Replacement for the AR/AP library's settle parameter reader.
package kd.fi.arapcommon.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The receivable settle parameter of an org: `settleparam` of its ar_appparam row, 1 (settle by
 * detail rows) when the org has no row or the row no value; 2 settles by plan rows.
 */
public class ArApHelper {
    private static final int DEFAULT_SETTLE_PARAM = 1;

    /** Every requested org is in the result. */
    public static Map<Long, Integer> batchGetArSettleParam(Set<Long> orgIds) {
        Map<Long, Integer> settleParams = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            settleParams.put(orgId, DEFAULT_SETTLE_PARAM);
        }
        if (orgIds.isEmpty()) {
            return settleParams;
        }
        for (DynamicObject row : QueryServiceHelper.query("ar_appparam", "org, settleparam",
                new QFilter[] {new QFilter("org", "in", orgIds)})) {
            int settleParam = row.getInt("settleparam");
            if (settleParam != 0) {
                settleParams.put(row.getLong("org"), settleParam);
            }
        }
        return settleParams;
    }

    public static Integer getArSettleParam(Long orgId) {
        return batchGetArSettleParam(Collections.singleton(orgId)).get(orgId);
    }
}
