package kd.fi.ar.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;

/**
 * 与源财务应收单结算：settles a financial receivable made from another ar_finarbill against that source, as
 * much as both rows have unsettled: each detail row against the source row named by e_srcid / e_srcentryid,
 * with a settle record of the service's relation, then each plan row against the source plan row named by
 * p_sourcebillid / p_sourcebillentryid where set, without one. The adjustment, transfer and premium services
 * differ only in the relation.
 */
abstract class AbstractSrcFinArAutoSettleService {
    private static final Log logger = LogFactory.getLog(AbstractSrcFinArAutoSettleService.class);

    private static final String FIN_BILL = "ar_finarbill";

    private final SettleRelationEnum settleRelation;

    protected AbstractSrcFinArAutoSettleService(SettleRelationEnum settleRelation) {
        this.settleRelation = settleRelation;
    }

    /** Settles the bill as stored (loaded fresh, since settling saves it); a bill of another source is left alone. */
    protected void settleWithSource(long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, FIN_BILL, null);
        if (bill == null || !FIN_BILL.equals(bill.getString("sourcebilltype"))) {
            return;
        }
        // 同一源单只加载一次，多行结算共用同一对象
        Map<Long, DynamicObject> srcBills = new HashMap<>(2);
        for (DynamicObject row : bill.getDynamicObjectCollection(SettleServiceHelper.ENTRY)) {
            DynamicObject srcBill = source(srcBills, bill, row.getLong("e_srcid"));
            if (srcBill != null) {
                SettleServiceHelper.settle(bill, SettleServiceHelper.ENTRY, row.getLong("id"), srcBill,
                        SettleServiceHelper.ENTRY, row.getLong("e_srcentryid"), row.getBigDecimal("e_unsettleamt"),
                        settleRelation.getValue(), SettleTypeEnum.AUTO.getValue());
            }
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(SettleServiceHelper.PLAN_ENTRY)) {
            DynamicObject srcBill = source(srcBills, bill, row.getLong("p_sourcebillid"));
            if (srcBill != null && row.getLong("p_sourcebillentryid") != 0L) {
                SettleServiceHelper.settleRows(bill, SettleServiceHelper.PLAN_ENTRY, row.getLong("id"), srcBill,
                        SettleServiceHelper.PLAN_ENTRY, row.getLong("p_sourcebillentryid"), row.getBigDecimal("unplansettleamt"));
            }
        }
        logger.info("{} bill {} settled against its source bills {}", settleRelation.getValue(), billId, srcBills.keySet());
    }

    private static DynamicObject source(Map<Long, DynamicObject> srcBills, DynamicObject bill, long srcBillId) {
        if (srcBillId == 0L || srcBillId == bill.getLong("id")) {
            return null;
        }
        return srcBills.computeIfAbsent(srcBillId, id -> BusinessDataServiceHelper.loadSingle(id, FIN_BILL, null));
    }
}
