/*
 * Period-close check that verifies accounts-receivable journals for one org over the context's
 * period date range. execute passes the org and dates to CheckJournalService and succeeds when no
 * findings come back. Otherwise it counts the findings by error type and builds a summary line and
 * a detail line. It also builds a serialized filter that opens the ar_journal view on the
 * offending rows. Missing-journal findings are located by source bill id and every other type by
 * journal id, and the two id sets are combined with OR.
 */
package kd.fi.ar.opplugin.checkitem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.journal.CheckJournalService;
import kd.fi.arapcommon.journal.JournalCheckResult;

/**
 * @Description 应收流水生成检查
 */
public class ArJournalGenCheckPlugin implements IClosePeriodCheckPlugin {
    private static Log logger = LogFactory.getLog(ArJournalGenCheckPlugin.class);

    public CheckResult execute(CheckContext checkContext) throws Throwable {
        logger.info("应收自定义结账检查项：应收流水生成检查开始");
        // 获取参数
        Long orgId = checkContext.getOrgId();
        Date periodStartDate = checkContext.getPeriodStartDate();
        Date periodEndDate = checkContext.getPeriodEndDate();

        // 执行检查
        CheckJournalService checkService = new CheckJournalService(new Long[]{orgId}, periodStartDate, periodEndDate, "ar");
        List<JournalCheckResult> checkResults = checkService.check("ar");

        // 构造检查结果
        CheckResult checkResult = new CheckResult();
        // An empty finding list returns at once with no messages, view id or query params.
        if (checkResults.isEmpty()) {
            checkResult.setIsSuccess(true);
            logger.info("应收自定义结账检查项：应收流水生成检查通过");
            return checkResult;
        }

        // 检查失败
        checkResult.setIsSuccess(false);
        // The view id is set on every failing result, even when no filter is built later.
        checkResult.setOnlineViewId("ar_journal");

        // 统计错误信息
        List<String> messages = new ArrayList<>();
        int noJournalCount = 0;
        int repetitiveCount = 0;
        int noSourceBillCount = 0;
        int dateInconsistencyCount = 0;
        int amtInconsistencyCount = 0;
        StringBuilder detailBuilder = new StringBuilder();

        // 收集异常流水ID
        List<Long> errorJournalIds = new ArrayList<>();
        // 收集无流水的源单ID（sourcebillid）
        List<Long> noJournalBillIds = new ArrayList<>();

        // Each finding adds one to its type's count and appends a fragment with bill type and bill
        // number. A finding of any type other than the five listed is neither counted, described
        // nor located.
        for (JournalCheckResult result : checkResults) {
            String errorType = result.getErrorType();
            if ("NoJournal".equals(errorType)) {
                noJournalCount++;
                // NoJournal 错误使用 sourcebillid 定位
                noJournalBillIds.add(Long.valueOf(result.getBillId()));
                detailBuilder.append(ResManager.loadKDString("流水缺失: ", "ArJournalGenCheckPlugin_0", "fi-ar-opplugin", new Object[0])).append(result.getBillType()).append("(").append(result.getBillNo()).append("); ");
            } else if ("RepetitiveJournals".equals(errorType)) {
                repetitiveCount++;
                // 其他错误使用流水ID定位流水
                errorJournalIds.add(Long.valueOf(result.getJournalId()));
                detailBuilder.append(ResManager.loadKDString("流水重复: ", "ArJournalGenCheckPlugin_1", "fi-ar-opplugin", new Object[0])).append(result.getBillType()).append("(").append(result.getBillNo()).append("); ");
            } else if ("NoSourceBill".equals(errorType)) {
                noSourceBillCount++;
                // 其他错误使用流水ID定位流水
                errorJournalIds.add(Long.valueOf(result.getJournalId()));
                detailBuilder.append(ResManager.loadKDString("流水无源单: ", "ArJournalGenCheckPlugin_2", "fi-ar-opplugin", new Object[0])).append(result.getBillType()).append("(").append(result.getBillNo()).append("); ");
            } else if ("DateInconsistency".equals(errorType)) {
                dateInconsistencyCount++;
                // 其他错误使用流水ID定位流水
                errorJournalIds.add(Long.valueOf(result.getJournalId()));
                // Date and amount mismatches also append both compared values, so the bill value
                // and the journal value appear side by side.
                detailBuilder.append(ResManager.loadKDString("日期不一致: ", "ArJournalGenCheckPlugin_3", "fi-ar-opplugin", new Object[0])).append(result.getBillType()).append("(").append(result.getBillNo()).append(") ")
                        .append(ResManager.loadKDString("单据日期", "ArJournalGenCheckPlugin_4", "fi-ar-opplugin", new Object[0])).append(result.getBillDate()).append(" ")
                        .append(ResManager.loadKDString("流水日期", "ArJournalGenCheckPlugin_5", "fi-ar-opplugin", new Object[0])).append(result.getJournalBizDate()).append("; ");
            } else if ("AmtInconsistency".equals(errorType)) {
                amtInconsistencyCount++;
                // 其他错误使用流水ID定位流水
                errorJournalIds.add(Long.valueOf(result.getJournalId()));
                detailBuilder.append(ResManager.loadKDString("金额不一致: ", "ArJournalGenCheckPlugin_6", "fi-ar-opplugin", new Object[0])).append(result.getBillType()).append("(").append(result.getBillNo()).append(") ")
                        .append(ResManager.loadKDString("单据金额", "ArJournalGenCheckPlugin_7", "fi-ar-opplugin", new Object[0])).append(result.getBillAmt()).append(" ")
                        .append(ResManager.loadKDString("流水金额", "ArJournalGenCheckPlugin_8", "fi-ar-opplugin", new Object[0])).append(result.getJournalAmt()).append("; ");
            }
        }

        // 构建摘要信息
        StringBuilder summaryBuilder = new StringBuilder();
        // The summary lists only the types with a nonzero count, in a fixed order.
        summaryBuilder.append(ResManager.loadKDString("[AR010] 应收流水生成检查未通过: ", "ArJournalGenCheckPlugin_9", "fi-ar-opplugin", new Object[0]));
        if (noJournalCount > 0) {
            summaryBuilder.append(noJournalCount).append(ResManager.loadKDString("条流水缺失, ", "ArJournalGenCheckPlugin_10", "fi-ar-opplugin", new Object[0]));
        }
        if (repetitiveCount > 0) {
            summaryBuilder.append(repetitiveCount).append(ResManager.loadKDString("条流水重复, ", "ArJournalGenCheckPlugin_11", "fi-ar-opplugin", new Object[0]));
        }
        if (noSourceBillCount > 0) {
            summaryBuilder.append(noSourceBillCount).append(ResManager.loadKDString("条流水无源单, ", "ArJournalGenCheckPlugin_12", "fi-ar-opplugin", new Object[0]));
        }
        if (dateInconsistencyCount > 0) {
            summaryBuilder.append(dateInconsistencyCount).append(ResManager.loadKDString("条日期不一致, ", "ArJournalGenCheckPlugin_13", "fi-ar-opplugin", new Object[0]));
        }
        if (amtInconsistencyCount > 0) {
            summaryBuilder.append(amtInconsistencyCount).append(ResManager.loadKDString("条金额不一致, ", "ArJournalGenCheckPlugin_14", "fi-ar-opplugin", new Object[0]));
        }
        // Every count fragment ends with a comma and a space, and dropping two characters trims
        // the last one. For example, two missing journals and one date mismatch give the header,
        // then 2 with its text, then 1 with its text, with no trailing separator.
        String summary = summaryBuilder.substring(0, summaryBuilder.length() - 2);

        messages.add(summary);
        // The detail line keeps its final semicolon and space.
        messages.add(detailBuilder.toString());

        checkResult.setMessages(messages);

        // 构造联查过滤条件
        QFilter onlineFilter = null;

        // 处理非 NoJournal 错误：使用流水ID定位流水
        if (!errorJournalIds.isEmpty()) {
            onlineFilter = new QFilter("id", "in", errorJournalIds);
        }

        // 处理 NoJournal 错误：使用 sourcebillid 定位源单，并合并到过滤条件
        if (!noJournalBillIds.isEmpty()) {
            QFilter sourceBillFilter = new QFilter("sourcebillid", "in", noJournalBillIds);
            // When both kinds of ids exist, the filter becomes id in the journal ids OR
            // sourcebillid in the bill ids, so one query shows both.
            onlineFilter = onlineFilter == null ? sourceBillFilter : QFilter.or(onlineFilter, sourceBillFilter);
        }

        // The filter stays null only when every finding was of an unlisted type. In that case no
        // query params are set.
        if (onlineFilter != null) {
            checkResult.setOnlineQueryParams(onlineFilter.toSerializedString());
        }

        // The summary is logged exactly as it was stored in the messages.
        logger.info("应收自定义结账检查项：应收流水生成检查失败 - {}", summary);
        return checkResult;
    }
}
