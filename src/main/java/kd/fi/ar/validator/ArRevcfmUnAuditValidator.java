/*
 * Blocks the unaudit of revenue confirmation bills that carry a voucher or have already been
 * written off. Both flags for every bill in the batch are read in one query, and an error message
 * is attached to each bill that fails.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收入确认单反审核校验
 */
public class ArRevcfmUnAuditValidator extends AbstractValidator {
    /**
     * Refuses a bill that has a voucher, and a bill that has been written off (its write-off bill is unaudited first).
     * The operation does not load isvoucher and hadwrittenoff, so they are queried.
     */
    @Override
    public void validate() {
        // These are the primary keys of every bill in the batch, used as a single in-filter.
        List<Object> ids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            ids.add(dataEntity.getDataEntity().getPkValue());
        }
        // Indexed by id so that each bill finds its own flags without another query.
        Map<Long, DynamicObject> flags = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("ar_revcfmbill", "id,isvoucher,hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            flags.put(row.getLong("id"), row);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject row = flags.get(dataEntity.getDataEntity().getLong("id"));
            // A bill that the query did not return gets no error.
            if (row == null) {
                continue;
            }
            // The voucher check comes first, so a bill with both flags reports only the voucher
            // message.
            if (row.getBoolean("isvoucher")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已生成凭证的收入确认单不允许反审核。",
                        "ArRevcfmUnAuditValidator_0", "fi-ar-opplugin", new Object[0]));
            } else if (row.getBoolean("hadwrittenoff")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已冲销的收入确认单不允许反审核，请先反审核其冲销单。",
                        "ArRevcfmUnAuditValidator_1", "fi-ar-opplugin", new Object[0]));
            }
        }
    }
}
