// Replacement for the AR/AP library's AR init lookup.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InitHelper {
    private final Long orgId;
    private final String initEntity;

    public InitHelper(Long orgId, String initEntity) {
        this.orgId = orgId;
        this.initEntity = initEntity;
    }

    /** The id of the org's init row; an org with none cannot go on. */
    public Long getInitId() {
        DynamicObject row = QueryServiceHelper.queryOne(initEntity, "id", new QFilter[]{new QFilter("org", "=", orgId)});
        if (row == null) {
            throw new KDBizException(ResManager.loadKDString("组织%s没有初始化数据。", "InitHelper_0", "fi-arapcommon", orgId));
        }
        return row.getLong("id");
    }
}
