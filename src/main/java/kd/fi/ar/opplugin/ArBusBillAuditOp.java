/*
 * Audits receivables business bills. It adds the fields and validators the audit needs, then sets
 * each bill's book date inside the transaction. A write-off bill that points at a source financial
 * receivable bill takes that bill's book date instead. At the end of the transaction, bills
 * flagged isadjust are passed to the trading-tax reversal service, and failures there are only
 * logged.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.nextperiod.validator.AuditDataChangeValidator;
import kd.fi.arapcommon.service.buswoff.BusBillWoffTradingTaxService;
import kd.fi.arapcommon.validator.PeriodAuditOrUnauditValidator;

public class ArBusBillAuditOp extends ArBaseOp {

    private static final Log logger = LogFactory.getLog(ArBusBillAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are added to the loaded properties so the bills carry org, dates, the
        // write-off flag, the source financial bill id and the period flag when validators and
        // later steps read them.
        List<String> lst = e.getFieldKeys();
        lst.add("org");
        lst.add("bizdate");
        lst.add("bookdate");
        lst.add("duedate");
        lst.add("writeoffbusiness");
        lst.add("srcfinbillid");
        lst.add("isperiod");
        // 准备冲回税金字段
        BusBillWoffTradingTaxService.addTradingTaxFields(lst);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators are registered in addition to whatever the base operation adds.
        e.addValidator(new AuditDataChangeValidator());
        e.addValidator(new PeriodAuditOrUnauditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The general book date is set first so the write-off pass can overwrite it; swapping the
        // two calls would lose the financial bill's book date.
        DynamicObject[] busBills = e.getDataEntities();
        //设置入账日期
        BookDateHelper.setBookDate(busBills, true);
        // 看看是不是冲回财务应收单的业务单据，如果是则取财务应收单入账日期
        setBookDate4WoffBill(busBills);
    }

    /**
     * Only write-off bills with a non-null, non-zero srcfinbillid are considered. Their source ids
     * go into one ar_finarbill query, and a bill whose source is not found keeps the book date set
     * earlier.
     */
    private void setBookDate4WoffBill(DynamicObject[] busBills) {
        Set<Long> finBillIds = new HashSet<>(busBills.length);
        List<DynamicObject> writeOffBus = new ArrayList<>(busBills.length);
        Map<Long, Date> finBookDates = new HashMap<>(busBills.length);
        for (DynamicObject busBill : busBills) {
            boolean isWriteOff = busBill.getBoolean("writeoffbusiness");
            if (isWriteOff) {
                Long srcfinbillid = busBill.getLong("srcfinbillid");
                if (srcfinbillid != null && srcfinbillid != 0L) {
                    finBillIds.add(srcfinbillid);
                    writeOffBus.add(busBill);
                }
            }
        }
        // Returns before querying when no bill is a write-off with a source id.
        if (finBillIds.size() == 0) {
            return;
        }

        // 查询冲销业务对应财务应收单的入账日期
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,bookdate", new QFilter[]{
                new QFilter("id", "in", finBillIds)
        });
        for (DynamicObject finBill : finArBills) {
            finBookDates.put(finBill.getLong("id"), finBill.getDate("bookdate"));
        }
        // No matching financial bills means nothing to overwrite.
        if (finBookDates.size() == 0) {
            return;
        }
        // 设置冲销单据的入账日期为对应财务应收单的入账日期
        for (DynamicObject busBill : writeOffBus) {
            Long srcfinbillid = busBill.getLong("srcfinbillid");
            Date bookDate = finBookDates.get(srcfinbillid);
            if (bookDate != null) {
                busBill.set("bookdate", bookDate);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 冲回税金处理
        processRedBlueWoffTradingTax(e.getDataEntities());
    }

    /**
     * 处理红蓝对冲税金
     *
     * @param arBusBills 应收业务单据
     */
    protected void processRedBlueWoffTradingTax(DynamicObject[] arBusBills) {
        // Null or empty input returns without doing anything.
        if (arBusBills == null || arBusBills.length == 0) {
            return;
        }

        // 筛选出需要处理冲回税金的单据（isadjust=true的冲回单）
        List<DynamicObject> woffBills = new ArrayList<>(arBusBills.length);
        for (DynamicObject bill : arBusBills) {
            if (bill.getBoolean("isadjust")) {
                woffBills.add(bill);
            }
        }

        if (woffBills.isEmpty()) {
            logger.info("ArBusBillAuditOp.processRedBlueWoffTradingTax: 无冲回单据，跳过处理");
            return;
        }

        logger.info("ArBusBillAuditOp.processRedBlueWoffTradingTax: 开始处理冲回税金，单据数量={}", woffBills.size());

        // Exceptions from tax processing are logged and not rethrown, so they do not fail the
        // audit operation.
        try {
            BusBillWoffTradingTaxService tradingTaxService = new BusBillWoffTradingTaxService();
            tradingTaxService.processWoffBillTradingTax(woffBills.toArray(new DynamicObject[0]), true);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        logger.info("ArBusBillAuditOp.processRedBlueWoffTradingTax: 冲回税金处理完成");
    }
}
