// Replacement for the AR/AP library's period check on audit.
package kd.fi.arapcommon.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodAuditOrUnauditValidator extends AbstractValidator {
    /**
     * Rejects a bill that is not a period-end bill and whose book date (else business date) falls before
     * the begin date of its org's current period (ar_init.curperiod). An org without a current period is not checked.
     */
    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            orgIds.add(dataEntity.getDataEntity().getLong("org"));
        }
        Map<Long, Date> periodBegin = new HashMap<>();
        for (DynamicObject init : BusinessDataServiceHelper.load("ar_init", "org,curperiod",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            long periodId = init.getLong("curperiod");
            if (periodId != 0L) {
                DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
                periodBegin.put(init.getLong("org"), period == null ? null : period.getDate("begindate"));
            }
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Date date = bill.getDate("bookdate") != null ? bill.getDate("bookdate") : bill.getDate("bizdate");
            Date begin = periodBegin.get(bill.getLong("org"));
            if (!bill.getBoolean("isperiod") && date != null && begin != null && date.before(begin)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s的记账日期早于当前期间，不能审核或反审核。",
                        "PeriodAuditOrUnauditValidator_0", "fi-arapcommon"), bill.getString("billno")));
            }
        }
    }
}
