/*
 * Cleans up records tied to receivables business bills being deleted, in three stages of the
 * delete operation. Before the transaction, when the push-once switch is on, the dedup record for
 * each bill pushed from im_saloutbill is removed. At the end of the transaction, period-end bills
 * also lose their bad debt reserve bills and journals. After the transaction, bills sourced from
 * another ar_busbill have their source ids handed to the reserve-bill handling on a pool thread.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.validator.BillDedupValidator;

public class ArBusBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Source type, source id and the period flag are loaded here because every later stage
        // reads them.
        List<String> lst = e.getFieldKeys();
        lst.add("isperiod");
        //来源单据信息
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("sourcebillno");
        lst.add("billno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 开关控制：只有开关开启时才进行重复推送判断
        if (BillDedupValidator.isPushArBusBillOnlyOnce()) {
            // 批量删除防重记录
            for (DynamicObject bill : e.getDataEntities()) {
                String srcBillType = bill.getString("sourcebilltype");
                // Only bills pushed from im_saloutbill get their dedup record removed; it is keyed
                // by source type, source id, ar_busbill and this bill's id.
                if (srcBillType != null && !srcBillType.isEmpty() && "im_saloutbill".equals(srcBillType)) {
                    long srcBillId = bill.getLong("sourcebillid");
                    long targetBillId = bill.getLong("id");
                    BillDedupValidator.deleteDedupRecord(srcBillType, srcBillId, "ar_busbill", targetBillId);
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 期末单据删除时，同步删除坏账计提单与日记账
        List<Object> pks = Stream.of(e.getDataEntities()).filter(b -> b.getBoolean("isperiod")).map(b -> b.getLong("id")).collect(Collectors.toList());
        if (!pks.isEmpty()) {
            // 删除坏账计提单 ar_baddebtreservebill
            QFilter qFilter = new QFilter("sourcebillid", "in", pks);
            DeleteServiceHelper.delete("ar_baddebtreservebill", new QFilter[]{qFilter});
            // 删除日记账
            JournalService journalService = new JournalService();
            journalService.deleteJournals("ar_busbill", pks.toArray(new Long[0]));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs on a pool thread with the request context carried over, so the operation does not
        // wait for it. Only bills whose source is another ar_busbill contribute their source ids,
        // and nothing is called when there are none.
        ThreadPools.executeOnceIncludeRequestContext("delete.disposeReserveBill", ()->{
            List<Long> srcPks = new ArrayList<>();
            for (DynamicObject busbill : e.getDataEntities()) {
                if (!ObjectUtils.isEmpty(busbill.getString("sourcebilltype"))) {
                    if ("ar_busbill".equals(busbill.getString("sourcebilltype"))) {
                        srcPks.add(busbill.getLong("sourcebillid"));
                    }
                }
            }
            if (!srcPks.isEmpty()) {
                BaddebtHelper.disposeReserveBill(srcPks);
            }
        });
    }
}
