/*
 * Cancels bad-debt accrual for the selected accrual records. The platform first loads the fields
 * listed in onPreparePropertys, then runs CancelAccrualValidator. After that,
 * beginOperationTransaction works in a fixed order. It deletes the bad-debt preparation bills of
 * each record's org and period. It then resets each record's accrual status to "0" and saves it.
 * Finally it deletes the latest ar_baddebtaccrue row of each affected org through the delete
 * operation.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * @Description 反提坏账准备单
 */
public class CancelAccrualOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = new ArrayList<>();
        list.add("org");
        list.add("period");
        list.add("accrualstatus");
        list.add("accrualscheme");
        list.add("listperiod");
        list.add("preperiod");
        list.add("isperiod");
        // Every field this plugin reads later (org, period, accrualstatus, isperiod) is in this
        // list, along with the scheme and period fields kept for the validator and save.
        e.getFieldKeys().addAll(list);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs before the transaction; records it rejects with an error do not reach
        // beginOperationTransaction.
        e.addValidator(new CancelAccrualValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //删除坏账准备单
        for (DynamicObject accrualRecord : e.getDataEntities()) {
            DynamicObject org = accrualRecord.getDynamicObject("org");
            // An opening-period record has no period, so the id stays 0 and the delete below
            // targets the org's bills filtered on period 0.
            Long periodId = 0L;
            DynamicObject period = accrualRecord.getDynamicObject("period");
            if (period != null) {
                periodId = period.getLong("id");
            }
            QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter periodFilter = new QFilter("period", "=", periodId);
            // Removes, by filter, every preparation bill of the org and period in one call, before
            // the accrual record itself is touched.
            DeleteServiceHelper.delete("ar_baddebtpreparebill", new QFilter[]{orgFilter, periodFilter});
        }
        //修改计提记录
        updateAccrualRecord(e.getDataEntities());
        //删除坏账计提信息表下一期期间的记录
        deleteNextPeriodRecord(e.getDataEntities());
    }

    /**
     * 删除坏账计提信息表下一期期间的记录
     */
    protected void deleteNextPeriodRecord(DynamicObject[] accrualRecords) {
        //获取选中的未计提期间所涉及到组织数据
        Set<Long> orgIds = new HashSet<>(2);
        // Collects distinct org ids. Opening-period records are skipped, so their orgs keep their
        // latest row while the other records' orgs lose theirs.
        for (DynamicObject accrualRecord : accrualRecords) {
            boolean isperiod = accrualRecord.getBoolean("isperiod");
            if (isperiod) {
                continue;
            }
            DynamicObject org = accrualRecord.getDynamicObject("org");
            if (!ObjectUtils.isEmpty(org)) {
                orgIds.add(org.getLong("id"));
            }
        }
        //根据组织取最后一期期间
        DynamicObject[] lastPeriods = BusinessDataServiceHelper.load("ar_baddebtaccrue"
                , "org,period"
                , new QFilter[]{new QFilter("org", "in", orgIds)}
                , "period desc"
                , -1);
        //解析最后一期期间的组织数据
        Map<Long, List<DynamicObject>> lastPeriodMap = new HashMap<>(2);
        // Groups the loaded rows by org, keeping the query order, so each list starts with the row
        // that sorts first under "period desc", the org's latest period.
        for (DynamicObject period : lastPeriods) {
            long orgId = period.getLong("org.id");
            List<DynamicObject> periodList = lastPeriodMap.get(orgId);
            if (periodList == null) {
                List<DynamicObject> tempList = new ArrayList<>(1);
                tempList.add(period);
                lastPeriodMap.put(orgId, tempList);
            } else {
                periodList.add(period);
                lastPeriodMap.put(orgId, periodList);
            }
        }
        //删除最后一期期间主键Id
        for (DynamicObject accrualRecord : accrualRecords) {
            boolean isperiod = accrualRecord.getBoolean("isperiod");
            if (isperiod) {
                continue;
            }
            DynamicObject org = accrualRecord.getDynamicObject("org");
            Long orgId = org.getLong("id");
            List<DynamicObject> lastPeriod = lastPeriodMap.get(orgId);
            // Only the head of the list is deleted. Orgs with no ar_baddebtaccrue row are skipped.
            if (lastPeriod != null && lastPeriod.size() > 0) {
                long baddebtAccrueId = lastPeriod.get(0).getLong("id");
                // 删除最后一期单据，OperateOption设置ishasright的值为true
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ar_baddebtaccrue", new Long[]{baddebtAccrueId}, option);
                // Only a failed delete result is handed to OperationHelper.assertResult; a
                // successful one is not checked further.
                if (!deleteResult.isSuccess()) {
                    OperationHelper.assertResult(deleteResult);
                }
            }
        }
    }

    /**
     * 修改坏账记提单据
     */
    private void updateAccrualRecord(DynamicObject[] accrualRecords) {
        for (DynamicObject accrualRecord : accrualRecords) {
            // "0" is the not-accrued value that CancelAccrualValidator rejects, so a record
            // changed here fails validation if it is cancelled again.
            accrualRecord.set("accrualstatus", "0");
        }
        // Saves the new status of all records in one call. This comes after the bills are deleted
        // and before the latest accrual row is removed.
        SaveServiceHelper.update(accrualRecords);
    }

}
