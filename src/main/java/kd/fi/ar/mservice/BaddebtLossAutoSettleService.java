/*
 * Settles bad-debt loss bills against the ar_finarbill rows they name. Both entry points reload
 * each loss bill by id and run it through settle, which handles the detail rows first and the plan
 * rows second. The two passes share one map of source bills. For each row that has a source row id
 * and a nonzero amount, the owning receivable is looked up by that row id, optionally checked
 * against a set of allowed bill ids, and then settled.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 坏账损失单自动结算服务
 */
public class BaddebtLossAutoSettleService implements IAutoSettleService {
    private static final Log logger = LogFactory.getLog(BaddebtLossAutoSettleService.class);

    private static final String LOSS_BILL = "ar_baddebtlossbill";
    private static final String FIN_BILL = "ar_finarbill";

    /** Settles the loss bill (as stored) against the receivables its rows name. */
    @Override
    public void autoSettle(DynamicObject lossBill, boolean flag) {
        // Only the primary key is passed on, so the work is done on a freshly loaded copy. A null
        // id set means no restriction on the receivables.
        settle(lossBill.getPkValue(), null);
    }

    /** Settles each loss bill of mainBillIds the same way, only against the receivables of asstBillIds when given. */
    @Override
    public void batchAutoSettle(Set<Long> mainBillIds, String asstEntity, Set<Long> asstBillIds, SettleSchemeVO scheme) {
        // Each id is loaded and settled on its own, so a loss bill that cannot be loaded is
        // skipped without affecting the rest.
        for (Long lossBillId : mainBillIds) {
            settle(lossBillId, asstBillIds);
        }
    }

    private void settle(Object lossBillId, Set<Long> srcBillIds) {
        DynamicObject lossBill = BusinessDataServiceHelper.loadSingle(lossBillId, LOSS_BILL, null);
        if (lossBill == null) {
            return;
        }
        // 同一源单只加载一次，多行结算共用同一对象
        Map<Long, DynamicObject> srcBills = new HashMap<>(2);
        // Passing the same srcBills map to both passes lets detail and plan rows of one receivable
        // settle against the same object.
        settleRows(lossBill, SettleServiceHelper.ENTRY, "e_srcentryid", "e_baddebtamt", srcBills, srcBillIds);
        // 计划行随分录结算同步核销，结算记录只在分录上记一次
        settleRows(lossBill, SettleServiceHelper.PLAN_ENTRY, "p_srcplanentryid", "p_baddebtamt", srcBills, srcBillIds);
    }

    /**
     * Settles each row's bad-debt amount against the ar_finarbill row of the same collection it names:
     * detail rows with a settle record each, plan rows without (they follow the recorded detail rows).
     */
    private void settleRows(DynamicObject lossBill, String entryKey, String srcRowField, String amtField,
            Map<Long, DynamicObject> srcBills, Set<Long> srcBillIds) {
        for (DynamicObject row : lossBill.getDynamicObjectCollection(entryKey)) {
            long srcRowId = row.getLong(srcRowField);
            BigDecimal amount = row.getBigDecimal(amtField);
            // Rows with no source row id, or with a zero amount, are skipped; a negative amount is
            // passed through unchanged.
            if (srcRowId == 0L || amount.signum() == 0) {
                continue;
            }
            // The receivable is found by the source row id within the same collection key as the
            // loss row, loading only its id field.
            DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(FIN_BILL, "id",
                    new QFilter[] {new QFilter(entryKey + ".id", "=", srcRowId)});
            // A null or empty srcBillIds means no filter. Otherwise a receivable outside the set
            // is logged and skipped, and so is a source row that cannot be found.
            if (found == null || (srcBillIds != null && !srcBillIds.isEmpty()
                    && !srcBillIds.contains(found.getLong("id")))) {
                logger.info("bad-debt loss bill {} row {}: source row {} not settled here", lossBill.getPkValue(),
                        row.getPkValue(), srcRowId);
                continue;
            }
            // computeIfAbsent keeps the first object stored for a bill id, so later rows of the
            // same receivable reuse that instance.
            DynamicObject srcBill = srcBills.computeIfAbsent(found.getLong("id"), k -> found);
            // Plan rows go through settleRows with no relation or settle type. Detail rows go
            // through settle with the bad-debt relation and the automatic type.
            if (SettleServiceHelper.PLAN_ENTRY.equals(entryKey)) {
                SettleServiceHelper.settleRows(lossBill, entryKey, row.getLong("id"), srcBill, entryKey, srcRowId, amount);
            } else {
                SettleServiceHelper.settle(lossBill, entryKey, row.getLong("id"), srcBill, entryKey, srcRowId, amount,
                        SettleRelationEnum.BADDEBTSETTLE.getValue(), SettleTypeEnum.AUTO.getValue());
            }
        }
    }
}
