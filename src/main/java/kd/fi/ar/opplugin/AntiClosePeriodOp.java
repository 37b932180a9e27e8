/*
 * Reverses the receivables period close for each selected organisation by moving its ar_init
 * current period back to the chosen target period. Each entry loads the target bd_period and the
 * org's ar_init record, then passes three checks: the EAS migration control date, the allowed
 * period range, and validation of cancelling exchange adjustments. A passing entry has its init
 * repointed, its close records and opening balances after the day before the target begins
 * deleted, and a reverse-close log record queued. A failing entry is reported as a fatal error.
 * After the loop, the passed inits and log records are saved and exchange adjustments are
 * cancelled period by period. The operation's data entities are then replaced with the passed
 * inits.
 */
package kd.fi.ar.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.indicatorcalc.ReverseCloseRecordGenerateHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.service.BalanceService;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AntiClosePeriodOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<DynamicObject> inits = new ArrayList<>();
        AdjExchService adjExchService = new AdjExchService("ar");
        // Holds each org's current period as it was before this operation, captured before the
        // init is repointed. The cleanup loop after saving uses it to know where to start
        // cancelling adjustments.
        Map<Long, DynamicObject> orgAndCurPeriod = new HashMap<>(e.getDataEntities().length);
        // 按组织获取EAS迁移控制日期
        List<Long> orgIds = Arrays.stream(e.getDataEntities()).map(dataEntity -> dataEntity.getLong("org.id")).collect(Collectors.toList());
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imsc", "dmw", "EASMigrateService", "GetControlDateByOrg", new Object[]{"ar", orgIds});
        logger.info("ar.AntiClosePeriodOp.result:" + result);
        @SuppressWarnings("unchecked")
        Map<Long, String> orgIdAndControlDateMap = (Map<Long, String>) result.get("data");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        logger.info("ar.AntiClosePeriodOp.orgIdAndControlDateMap:"+orgIdAndControlDateMap);
        List<DynamicObject> records = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject entry : e.getDataEntities()) {
            Long orgPk = entry.getDynamicObject("org").getLong("id");
            // 目标反结账期间
            Long periodPk = entry.getLong("curperiod");
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodPk, "bd_period");
            // 目标反结账期间起始日期
            Date beginDate = period.getDate("begindate");
            // 当前期间
            InitHelper helper = new InitHelper(orgPk, "ar_init");
            DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache(helper.getInitId(), "ar_init");
            orgAndCurPeriod.put(orgPk, init.getDynamicObject("curperiod"));
            // 构造异常信息
            StringBuffer error = new StringBuffer();
            // & binds tighter than &&, so once the control-date check passes, anitCheck and
            // adjExchCheck both always run and each appends its messages to error. A failed
            // control-date check skips both.
            if (controlDateCheck(beginDate, orgPk, orgIdAndControlDateMap, simpleDateFormat, error)
                    && anitCheck(init, period.getInt("number"), error)
                    & adjExchCheck(adjExchService, init, period, error)) {
                // Only entries that pass every check have their init repointed and their close
                // records and balances removed; a failed entry leaves its init unchanged.
                init.set("curperiod", period);
                inits.add(init);
                // The close date is the day before the target period begins, so a period starting
                // on the first of a month gives the last day of the previous month. Close records
                // and balances are deleted by org and this date.
                Date closeDate = DateUtils.getNextDay(beginDate, -1);
                CloseRecordService closeRecordService = new CloseRecordService("ar");
                // 反结账删除结账记录
                closeRecordService.deleteCloseRecordByAntiClose(orgPk, closeDate);
                // 反结账删除期初余额
                BalanceService balanceService = new BalanceService("ar");
                balanceService.deleteBalanceByClose(orgPk, closeDate);
                // 插入日志
                records.add(ReverseCloseRecordGenerateHelper.genRecord(orgPk, periodPk, "ar"));
            } else {
                // A failure is reported against the init's primary key as a fatal error and marks
                // the whole operation unsuccessful, while other orgs in the same batch still
                // proceed.
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setPkValue(init.getPkValue());
                errorInfo.setMessage(error.toString());
                errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
                operationResult.addErrorInfo(errorInfo);
                operationResult.setSuccess(false);
            }
        }
        if (!inits.isEmpty()) {
            // Inits and reverse-close log records are saved only when at least one entry passed,
            // and records holds exactly one element per passed init.
            SaveServiceHelper.save(inits.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            // 反结账后逐期取消调汇
            for (DynamicObject init : inits) {
                DynamicObject org = init.getDynamicObject("org");
                DynamicObject period = init.getDynamicObject("curperiod");
                // deletePeriod starts at the period that was current before this operation moved
                // the init back.
                DynamicObject deletePeriod = orgAndCurPeriod.get(org.getPkValue());
                int targetPeriodNumber = period.getInt("number");
                int deletePeriodNumber = deletePeriod.getInt("number");
                // Cancels adjustments from the old current period back to, but not including, the
                // target. With old number 5 and target 3, periods 5 and 4 are cancelled. The loop
                // stops early when no previous period exists.
                while (deletePeriodNumber > targetPeriodNumber) {
                    adjExchService.cancelAdj(org, deletePeriod, Boolean.FALSE);
                    deletePeriod = PeriodHelper.getPrevPeriod(deletePeriod.getLong("id"));
                    if (!EmptyUtils.isNotEmpty(deletePeriod)) {
                        break;
                    }
                    deletePeriodNumber = deletePeriod.getInt("number");
                }
            }
        }
        // The data entities become the passed ar_init objects, so later stages of the operation
        // see only those and not the original selected entries.
        e.setDataEntities(inits.toArray(new DynamicObject[0]));
    }

    /**
     * Fails and appends a message when the org has a control date and the target period begins on
     * or before midnight of that day; orgs without a control date always pass. A control date
     * string that cannot be parsed is rethrown as a KDException.
     */
    private boolean controlDateCheck(Date beginDate, long orgPk, Map<Long, String> orgIdAndControlDateMap, SimpleDateFormat simpleDateFormat, StringBuffer error) {
        String controlDateString = orgIdAndControlDateMap.get(orgPk);
        if (controlDateString != null && !"".equals(controlDateString)) {
            Date controlDate;
            try {
                controlDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(controlDateString + " 00:00:00");
            } catch (ParseException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
            if (beginDate.compareTo(controlDate) <= 0) {
                error.append("ar prohibit close period from eas date control");
                return false;
            }
        }
        return true;
    }

    /**
     * 校验是否允许反结账
     *
     * @param init 核算组织应收初始化数据
     * @return true：通过；false：不通过
     */
    private boolean anitCheck(DynamicObject init, int selectNumber, StringBuffer error) {
        // Passes only when startnumber <= selectNumber < curnumber. For example, with start 1 and
        // current 5, selecting 3 passes while 5 or 6 fails. Every condition is checked, so each
        // failure adds its own line to error.
        boolean anitclose = true;
        long curnumber = init.getDynamicObject("curperiod").getLong("number"); //当前期间编码
        long startnumber = init.getDynamicObject("startperiod").getLong("number");
        String orgName = init.getDynamicObject("org").getLocaleString("name").getLocaleValue();
        String periodName;
        if (selectNumber > curnumber) { //判断选择期间编码是否大于当前期间编码
            periodName = BusinessDataServiceHelper.loadSingleFromCache(init.getDynamicObject("curperiod").getPkValue(), "bd_period")
                    .getLocaleString("name").getLocaleValue();
            String errorMessage = String.format(ResManager.loadKDString("“%1$s”当前期间为“%2$s”反结账失败。", "AntiClosePeriodOp_0", "fi-ar-opplugin", new Object[0]), orgName, periodName);
            error.append(errorMessage);
            error.append('\n');
            anitclose = false;
        }
        if (selectNumber < startnumber) { //判断选择期间编码是否小于启用期间
            periodName = BusinessDataServiceHelper.loadSingleFromCache(init.getDynamicObject("startperiod").getPkValue(), "bd_period")
                    .getLocaleString("name").getLocaleValue();
            String errorMessage = String.format(ResManager.loadKDString("“%1$s”启用期间为“%2$s”反结账失败。", "AntiClosePeriodOp_1", "fi-ar-opplugin", new Object[0]), orgName, periodName);
            error.append(errorMessage);
            error.append('\n');
            anitclose = false;
        }
        if (selectNumber == curnumber) { //判断选择期间编码是否等于当前期间编码
            error.append(orgName).append(ResManager.loadKDString("反结期间为当前期间，不需要反结。\n", "AntiClosePeriodOp_4", "fi-ar-opplugin", new Object[0]));
            anitclose = false;
        }
        return anitclose;
    }

    /**
     * 校验是否允许取消调汇
     *
     * @param adjExchService   调汇服务
     * @param init             核算组织应收初始化
     * @param targetPeriod     目标期间
     * @param error       错误信息
     */
    private boolean adjExchCheck(AdjExchService adjExchService, DynamicObject init, DynamicObject targetPeriod, StringBuffer error) {
        DynamicObject org = init.getDynamicObject("org");
        DynamicObject period = init.getDynamicObject("curperiod");
        // errorMessages is reused for every period and cleared first, so each period's header is
        // followed only by that period's messages.
        List<String> errorMessages = new ArrayList<>(8);
        boolean passCheck = true;
        if(!EmptyUtils.isEmpty(period)) {
            // 目标期间小于当前期间，向前遍历调用取消调汇校验
            int targetPeriodNumber = targetPeriod.getInt("number");
            int currentPeriodNumber = period.getInt("number");
            // Validates cancelling the exchange adjustment for each period from the current one
            // back to the one after the target, the same range the cancellation loop after saving
            // walks. Every failing period is reported rather than stopping at the first.
            while (currentPeriodNumber > targetPeriodNumber) {
                errorMessages.clear();
                errorMessages.addAll(adjExchService.cancelAdjValidate(org, period));
                if (EmptyUtils.isNotEmpty(errorMessages)) {
                    passCheck = false;
                    error.append(String.format(ResManager.loadKDString("组织：%1$s，期间：%2$s。", "AntiClosePeriodOp_5", "fi-ar-opplugin", new Object[0]), org.getString("name"), period.getString("name")));
                    for (String errorMessage : errorMessages) {
                        error.append(errorMessage);
                    }
                    error.append('\n');
                }
                period = PeriodHelper.getPrevPeriod(period.getLong("id"));
                // No previous period ends the walk.
                if (!EmptyUtils.isNotEmpty(period)) {
                    break;
                }
                currentPeriodNumber = period.getInt("number");
            }
        } else {
            // An init with no current period fails outright.
            passCheck = false;
            error.append(ResManager.loadKDString("组织“%s”获取当前期间失败。", "AntiClosePeriodOp_6", "fi-ar-opplugin", new Object[]{org.getString("name")}));
        }
        return passCheck;
    }
}
