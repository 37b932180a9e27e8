// Replacement for the AR/AP library's exchange adjustment service.
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** The exchange adjustment bills of an app (<app>_adjexchbill: org, period, billno, isvoucher). */
public class AdjExchService {
    private static final Log logger = LogFactory.getLog(AdjExchService.class);
    private final String appNum;

    public AdjExchService(String appNum) {
        this.appNum = appNum;
    }

    /** One message per adjustment bill of the org and period that already has a voucher; empty means it may be cancelled. */
    public List<String> cancelAdjValidate(DynamicObject org, DynamicObject period) {
        QFilter voucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
        List<String> messages = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity(), "billno", new QFilter[]{orgPeriodFilter(org, period), voucherFilter})) {
            messages.add(String.format(ResManager.loadKDString("调汇单%s已生成凭证，不能取消调汇。", "AdjExchService_0", "fi-arapcommon"),
                    bill.getString("billno")));
        }
        return messages;
    }

    /** Deletes the org's adjustment bills of the period; with validate true it first refuses vouchered ones. */
    public void cancelAdj(DynamicObject org, DynamicObject period, Boolean validate) {
        if (Boolean.TRUE.equals(validate)) {
            List<String> messages = cancelAdjValidate(org, period);
            if (!messages.isEmpty()) {
                throw new KDBizException(String.join("", messages));
            }
        }
        int count = DeleteServiceHelper.delete(entity(), new QFilter[]{orgPeriodFilter(org, period)});
        logger.info("cancelAdj org {} period {}: {} bills deleted", org.getPkValue(), period.getPkValue(), count);
    }

    private String entity() {
        return appNum + "_adjexchbill";
    }

    private static QFilter orgPeriodFilter(DynamicObject org, DynamicObject period) {
        return new QFilter("org", "=", org.getPkValue()).and("period", "=", period.getPkValue());
    }
}
