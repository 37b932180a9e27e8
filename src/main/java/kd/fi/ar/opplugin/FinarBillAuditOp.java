/*
 * Runs the audit of financial receivable bills. It registers the audit validators, and at the
 * start of the transaction it sets the booking date and rebuilds the plan rows of adjustment bills
 * whose source is another ar_finarbill. After the operation body it runs these steps in order:
 * automatic settlement, sales-side write-back, premium push-down, coordination, write-off, revenue
 * confirmation bill generation and invoice plan write-back. Ordinary bills settle by one of three
 * routes: zero-amount bills are marked settled directly, bills with preentry rows settle against
 * the named collection or pre-receipt bills, and bills carrying core bill numbers settle by core
 * bill, grouped by settlement model. Failures from several downstream services are rethrown as
 * KDBizException with a localized prefix.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.servicehelper.RevCfmBillSerivceHelper;
import kd.fi.ar.helper.InvoicePlanAmtWriteBackHelper;
import kd.fi.ar.mservice.ArAdjustAutoSettleService;
import kd.fi.ar.mservice.ArFinTransferAutoSettleService;
import kd.fi.ar.mservice.ArPremAutoSettleService;
import kd.fi.ar.mservice.ArReceiveAutoSettleService;
import kd.fi.ar.mservice.ArReceiveSettleService;
import kd.fi.ar.mservice.SettleServiceHelper;
import kd.fi.ar.validator.FinArBillPremAuditValidator;
import kd.fi.ar.validator.FinArToBusQtyAndAmtToleranceValidator;
import kd.fi.ar.validator.FinarBillAudValidator;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.FinBillFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.nextperiod.validator.AuditDataChangeValidator;
import kd.fi.arapcommon.opplugin.ArApSuiteValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.FinBillPreInfoValidator;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.service.bus.ArWoffService;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PremiumConvertServiceHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitService;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.FinArExitPremiumWBServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.PeriodAuditOrUnauditValidator;
import kd.fi.arapcommon.validator.UnFinishECValidator;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 财务应收单审核操作
 */
public class FinarBillAuditOp extends ArapBaseOp {
    /**
     * Shared by every step to log a start and end line for each phase, so a step that fails or
     * hangs shows up as a "start" line with no matching "end" line.
     */
    private static final Log logger = LogFactory.getLog(FinarBillAuditOp.class);

    /**
     * Keeps the base validators and appends the audit checks in this order. The transaction hooks
     * below do not repeat period, premium, tolerance or data-change checks; they rely on these
     * validators for that.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AuditDataChangeValidator());
        e.addValidator(new PeriodAuditOrUnauditValidator());
        e.addValidator(new FinarBillAudValidator());
        e.addValidator(new FinBillPreInfoValidator(true));
        e.addValidator(new ArApSuiteValidator());
        e.addValidator(new FinArBillPremAuditValidator());
        e.addValidator(new FinArToBusQtyAndAmtToleranceValidator());
        e.addValidator(new UnFinishECValidator());
    }

    /**
     * The booking date is set before adjustment bills are reshaped. The reshaping step saves
     * nothing itself: it only edits the passed bills and the source bills it loads, in memory.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        /*
         * 审核前设置账务日期，并处理调账单的源单信息
         */
        super.beginOperationTransaction(e);
        DynamicObject[] finBills = e.getDataEntities();
        logger.info("FinarBillAuditOp.beginOperationTransaction start");
        logger.info("FinarBillAuditOp.beginOperationTransaction setBookDate start");
        BookDateHelper.setBookDate(finBills, true);
        logger.info("FinarBillAuditOp.beginOperationTransaction setBookDate end");
        logger.info("FinarBillAuditOp.beginOperationTransaction setSrcIdAndEntryIdForAdjustBill start");
        // Only adjustment bills whose sourcebilltype is ar_finarbill are affected; every other
        // bill passes through unchanged.
        setSrcIdAndEntryIdForAdjustBill(finBills);
        logger.info("FinarBillAuditOp.beginOperationTransaction setSrcIdAndEntryIdForAdjustBill end");
        logger.info("FinarBillAuditOp.beginOperationTransaction end");
    }

    /**
     * Each step starts only after the previous one returns, all on the same entity array, so an
     * exception from any step stops every later step. autoWoff, autoPushPremium and genRevCfmBill
     * rewrap KDBizException with a localized prefix; the other steps let exceptions pass
     * unchanged.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        /*
         * 审核后进行自动结算、回写、质保金下推、协同、冲回及生成收入确认单等处理
         */
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinarBillAuditOp.endOperationTransaction start");
        logger.info("FinarBillAuditOp.endOperationTransaction autosettle start");
        autoSettle(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction autosettle end");
        logger.info("FinarBillAuditOp.endOperationTransaction writeBackToScm start");
        writeBackToScm(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction writeBackToScm end");
        logger.info("FinarBillAuditOp.endOperationTransaction autoPushPrem start");
        autoPushPremium(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction autoPushPrem end");
        logger.info("FinarBillAuditOp.endOperationTransaction coordination start");
        // Coordination gets every audited bill with no filtering here; any selection happens
        // inside the service.
        FinCoordinationService coordinationService = FinBillFactory.getCoordinationService(true);
        coordinationService.kdtxCoordination(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction coordination end");
        logger.info("FinarBillAuditOp.endOperationTransaction autoWoff start");
        autoWoff(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction autoWoff end");
        logger.info("FinarBillAuditOp.endOperationTransaction genRevCfmBill start");
        genRevCfmBill(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction genRevCfmBill end");
        logger.info("FinarBillAuditOp.endOperationTransaction writeBackInvoicePlan start");
        // Invoice plan amounts are written back for all audited bills under the AUDIT action key,
        // as the last step.
        InvoicePlanAmtWriteBackHelper.writeBackSal("AUDIT", entities);
        logger.info("FinarBillAuditOp.endOperationTransaction writeBackInvoicePlan end");
        logger.info("FinarBillAuditOp.endOperationTransaction end");
    }

    /**
     * An empty override that does not call the base implementation, so no rollback handling from
     * the base class runs for this operation.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
    }

    /**
     * Picks one of two write-off paths using the woffServiceV2 switch. In the newer path the
     * service first derives business bill IDs from the audited bills' upstream links and returns
     * without generating anything if there are none. Otherwise it locks those ar_busbill IDs under
     * the woff key inside the transaction before genWoffBill, so concurrent audits touching the
     * same business bill contend for the lock before either writes it off.
     */
    private void autoWoff(DynamicObject[] entities) {
        try {
            Boolean woffServiceV2 = BusWoffHelper.woffServiceV2();
            logger.info("audit.woff.woffServiceV2:" + woffServiceV2);
            if (woffServiceV2) {
                ArWoffService woffService = new ArWoffService();
                // 处理审核时冲回单据参数信息（通过上游单据拿到业务单据信息）
                Set<Long> srcBusIds = woffService.initWoffDetailInfo(entities);
                if (ObjectUtils.isEmpty(srcBusIds)) {
                    return;
                }
                // 业务单据添加分布式锁
                ConcurrencyCtrlUtil.addCtrlInTX("ar_busbill", "woff", srcBusIds);
                woffService.genWoffBill();
            } else {
                BusWoffHelper.doBusWoffFromFinAr(entities);
            }
        } catch (KDBizException e) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("暂估应收冲回失败 : %s", "FinArBillAuditOp_3", "fi-ar-opplugin",
                                    new Object[0]),
                            e.getMessage()));
        }
    }

    /**
     * 审核时自动下推质保金
     * @param entities DynamicObject[]
     */
    private void autoPushPremium(DynamicObject[] entities) {
        // Collects the audited bill IDs as strings for the in filter. The query finds premium
        // bills (ispremium true) whose sourcebillid is one of these bills, so a bill that already
        // has a pushed-down premium bill is never pushed a second time.
        List<String> sourceBillIds = Arrays.stream(entities).map(v -> v.getString("id")).collect(Collectors.toList());

        // 获取目标单已经存在进行质保金下推的单据ID
        DynamicObjectCollection colls = QueryServiceHelper.query("ar_finarbill", "id,sourcebillid",
                new QFilter[] {new QFilter("sourcebillid", "in", sourceBillIds),
                        new QFilter("ispremium", "=", Boolean.TRUE)});
        // sourcebillid is read as a string and parsed to Long, so it must hold a numeric ID.
        Set<Long> hasPremBillIds = new HashSet<>();
        for (DynamicObject coll : colls) {
            hasPremBillIds.add(Long.valueOf(coll.getString("sourcebillid")));
        }

        // Keyed by bill ID, so duplicate entities with the same ID collapse to the last one seen.
        Map<Long, DynamicObject> canPushPremBillsMap = new HashMap<>();
        for (DynamicObject data : entities) {
            boolean isPremium = data.getBoolean("ispremium");
            BigDecimal premiumAmt = data.getBigDecimal("premiumamt");

            // A bill qualifies only if its premiumamt is non-zero, it is not a premium bill
            // itself, and no premium bill already points back to it. For example, a bill with
            // premiumamt 500 and no existing premium child is pushed; the same bill with
            // premiumamt 0 is skipped.
            if (premiumAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // Premium bills never spawn premium bills of their own, so push-down cannot chain.
            if (isPremium) {
                continue;
            }

            if (hasPremBillIds.contains(data.getLong("id"))) {
                continue;
            }

            canPushPremBillsMap.put(data.getLong("id"), data);
        }
        // pushAndSave does the conversion and the save in one call; only its KDBizException is
        // rewrapped, under the FinarBillAuditOp_5 message.
        if (!ObjectUtils.isEmpty(canPushPremBillsMap)) {
            try {
                PremiumConvertServiceHelper.pushAndSave(canPushPremBillsMap, "ar_finarbill");
            } catch (KDBizException e) {
                String message = e.getMessage();
                throw new KDBizException(
                        String.format(ResManager.loadKDString("财务应收单质保金下推失败 : %s", "FinarBillAuditOp_5",
                                "fi-ar-opplugin",
                                new Object[0]), message));
            }
        }

    }

    /**
     * Sorts the audited bills into settlement lists and then runs them in a fixed order.
     * Zero-amount bills are marked settled; adjustment, transfer and premium bills go to their own
     * services; submitted settlement records of already settled bills are audited; finally,
     * unsettled ordinary bills settle by preentry rows or by core bill. One bill can sit in
     * several lists: a non-adjustment bill with istransfer and ispremium both true goes to the
     * ordinary, transfer and premium lists.
     */
    private void autoSettle(DynamicObject[] entities) {
        List<DynamicObject> needArRecSettleBills = new ArrayList<>(entities.length);
        List<DynamicObject> needArAdjustSettleBills = new ArrayList<>(1);
        List<DynamicObject> needArTranferSettleBills = new ArrayList<>(1);
        List<DynamicObject> needUpdateSettleStatusZeroBills = new ArrayList<>(entities.length);
        List<DynamicObject> needArPremSettleBills = new ArrayList<>(1);
        // Caches each org's settle parameter across checkAmt4Settled calls, so each org is looked
        // up at most once per audit.
        Map<Long, Integer> orgMap = new HashMap<>(4);
        for (DynamicObject entity : entities) {
            // ar_finarmodifybill 单据审核不自动结算
            if (!"ar_finarmodifybill".equals(entity.get("billtype"))) {
                boolean isAdjust = BillTypeConsts.ARFIN_BORROW.equals(entity.getLong("billtype.id")); // 调账单
                // A zero-amount bill is kept out of every settlement service list, even when it is
                // also an adjustment, transfer or premium bill.
                if (checkAmt4Settled(entity, orgMap)) { // 普通应收单的总金额或分录金额为0时 更改单据状态为已结算
                    needUpdateSettleStatusZeroBills.add(entity);
                } else {
                    // Adjustment bills are kept out of ordinary receivable settlement and are
                    // handled by the adjustment service instead.
                    if (!isAdjust)
                        needArRecSettleBills.add(entity);
                    if (entity.getBoolean("istransfer"))
                        needArTranferSettleBills.add(entity);
                    if (isAdjust)
                        needArAdjustSettleBills.add(entity);
                    if (entity.getBoolean("ispremium"))
                        needArPremSettleBills.add(entity);
                }
            }
        }
        // 应收金额为0的单据 更新单据状态为已结算
        if (!needUpdateSettleStatusZeroBills.isEmpty()) {
            // The zero bills are reloaded with only the settle status and plan amount fields, then
            // changed and saved, rather than changing the audited entities.
            List<Long> zeroArBillIds =
                    needUpdateSettleStatusZeroBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
            DynamicObject[] needSaveZeroBills = BusinessDataServiceHelper.load("ar_finarbill",
                    "settlestatus,planpricetax,planpricetaxloc,unplanlockamt,planlockedamt,unplansettleamt,unplansettlelocamt,plansettledamt,plansettledlocamt",
                    new QFilter[] {new QFilter("id", "in", zeroArBillIds)});
            // Every plan row is made fully locked and settled. The locked and settled amounts take
            // planpricetax (the settled local amount takes planpricetaxloc), and the unlocked and
            // unsettled amounts become zero. A plan row with planpricetax 0 ends with all six
            // fields at 0.
            for (DynamicObject zeroBill : needSaveZeroBills) {
                zeroBill.set("settlestatus", ARSettleStatusEnum.SETTLED.getValue());

                DynamicObjectCollection planEntries =
                        zeroBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
                    BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
                    planEntry.set("unplanlockamt", BigDecimal.ZERO);
                    planEntry.set("planlockedamt", planPricetax);
                    planEntry.set("unplansettleamt", BigDecimal.ZERO);
                    planEntry.set("plansettledamt", planPricetax);
                    planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                    planEntry.set("plansettledlocamt", planPricetaxLoc);
                }
            }
            SaveServiceHelper.save(needSaveZeroBills);
        }
        // An adjustment bill settles only against a source ar_finarbill, and only when the source
        // can absorb it: the source recamount must be at least the sum of its rows' e_lockedamt
        // plus the absolute adjustment recamount. For example, source 1000 with 700 locked and
        // adjustment -200 gives 1000 >= 900, so it settles; adjustment -400 gives 1100, so it is
        // skipped without any error.
        if (needArAdjustSettleBills.size() > 0) {
            // 调账单自动结算
            ArAdjustAutoSettleService settleService = new ArAdjustAutoSettleService();
            for (DynamicObject adjustBill : needArAdjustSettleBills) {
                String sourceBilltype = adjustBill.getString("sourcebilltype");
                if (StringUtils.isNotEmpty(sourceBilltype) && sourceBilltype.equals("ar_finarbill")) {
                    // 以本业务单据源单ID 创建分布式锁
                    long sourcebillid = adjustBill.getLong("sourcebillid");
                    Set<Long> needAddCtrlIds = new HashSet<>(1);
                    needAddCtrlIds.add(sourcebillid);
                    // The lock on the source bill is taken before the bill is loaded, so the lock
                    // is already held while its locked amounts are read and compared.
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(needAddCtrlIds, "ar_finarbill",
                            false);
                    // Loads only recamount and e_lockedamt; the entry collection carries nothing
                    // else.
                    DynamicObject sourceBill =
                            BusinessDataServiceHelper.loadSingle(sourcebillid, "ar_finarbill",
                                    "recamount, e_lockedamt");
                    // 源单含税总金额
                    BigDecimal sourcebillAmout = sourceBill.getBigDecimal("recamount");
                    DynamicObjectCollection detailentrys = sourceBill.getDynamicObjectCollection("entry");
                    BigDecimal lockedamt = BigDecimal.ZERO;
                    // 已锁定金额
                    for (DynamicObject detailentry : detailentrys) {
                        lockedamt = lockedamt.add(detailentry.getBigDecimal("e_lockedamt"));
                    }
                    // 调账单金额
                    BigDecimal adjustAmout = adjustBill.getBigDecimal("recamount").abs();
                    if (sourcebillAmout.compareTo(lockedamt.add(adjustAmout)) >= 0) {
                        settleService.autoSettle(adjustBill, false);
                    }
                }
            }
        }
        // Transfer bills settle one at a time. An adjustment bill that is also a transfer bill
        // goes through both the adjustment service and this one.
        if (needArTranferSettleBills.size() > 0) {
            ArFinTransferAutoSettleService settleService = new ArFinTransferAutoSettleService();
            for (DynamicObject transferBill : needArTranferSettleBills) {
                settleService.autoSettle(transferBill, false);
            }
        }
        // All premium bills settle in one batch call.
        if (needArPremSettleBills.size() > 0) {
            ArPremAutoSettleService premAutoSettleService = new ArPremAutoSettleService();
            premAutoSettleService.batchAutoSettle(needArPremSettleBills.toArray(new DynamicObject[0]), false);
        }
        // Settle status is reread from the database here, not taken from the in-memory entities.
        // For bills that are not unsettle, their receivable-settlement records in status B are
        // audited so they take effect with the bill.
        if (needArRecSettleBills.size() > 0) {
            Set<Long> submitSettleFinIds =
                    needArRecSettleBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] submitSettleFinBills = BusinessDataServiceHelper.load("ar_finarbill",
                    "settlestatus", new QFilter[] {new QFilter("id", "in", submitSettleFinIds)});

            // 审核前已经有部分结算或全部结算的单据，审核其提交状态的结算记录
            List<DynamicObject> settledBills =
                    Arrays.stream(submitSettleFinBills).filter(bill -> !"unsettle".equals(bill.getString("settlestatus")))
                            .collect(Collectors.toList());
            if (settledBills.size() > 0) {
                List<Long> entityIds =
                        settledBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
                QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.RECSETTLE.getValue());
                filter.and("mainbillid", "in", entityIds);
                filter.and("billstatus", "=", "B");
                List<Object> submitSettleRecordIds =
                        QueryServiceHelper.queryPrimaryKeys("ar_settlerecord", filter.toArray(), "", -1);
                DynamicObject[] submitSettleRecords = BusinessDataServiceHelper.load(submitSettleRecordIds.toArray(),
                        EntityMetadataCache.getDataEntityType("ar_settlerecord"));
                if (submitSettleRecords.length > 0) {
                    SettleRecordOpHelper.sumbitStatusSettleRecordAudit(Arrays.asList(submitSettleRecords),
                            "ar_settlerecord");
                }
            }
        }
        // The earlier zero, adjustment, transfer, premium and settlement-record steps have already
        // run by this point; only the preentry and core-bill settlement below are skipped by this
        // return.
        if (needArRecSettleBills.size() > 0) {
            // 确定是集团管控系统，但是不是开通公有云
            if (CtBotpHelper.isCt()) {
                if (!CtBotpHelper.isGroupTenant()) {
                    // 是集团管控系统又没有开通公有云，不能进行自动结算
                    return;
                }
            }
            // Filters on the settlestatus of the audited in-memory entities, not the reloaded
            // copies, so a bill counts as unsettled by the state it had when passed into the
            // operation.
            needArRecSettleBills = needArRecSettleBills.stream()
                    .filter(bill -> "unsettle".equals(bill.getString("settlestatus")))
                    .collect(Collectors.toList());
            if (needArRecSettleBills.size() > 0) {
                List<DynamicObject> needSettleBillList = new ArrayList<>(1); // 包含规则2和规则3的单据
                List<DynamicObject> settleByPreEntryBillList = new ArrayList<>(needArRecSettleBills.size()); // 符合结算规则2的单据
                List<DynamicObject> settleByCoreBillBillList = new ArrayList<>(needArRecSettleBills.size()); // 符合规则3的单据
                // Both parameters are fetched in one batch for every distinct org. An org with no
                // parameter map can never use core-bill settlement, and its bills are left out of
                // the model grouping below.
                List<Long> orgIds = needArRecSettleBills.stream().map(bill -> bill.getLong("org.id"))
                        .distinct().collect(Collectors.toList());
                Map<Long, Map<String, Object>> appParametersMap = SystemParameterHelper.batchGetAppParameters(Boolean.TRUE,
                        orgIds, new String[] {"ar_013", "ar_003"});
                for (DynamicObject arRecSettleBill : needArRecSettleBills) {
                    long orgId = arRecSettleBill.getLong("org.id");
                    Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                    boolean isPeriod = arRecSettleBill.getBoolean("isperiod");

                    // 有预收票据的放入规则2结算list
                    DynamicObjectCollection preEntries = arRecSettleBill.getDynamicObjectCollection("preentry");
                    // A bill joins needSettleBillList once even if it qualifies under both rules,
                    // so the premium occupy and release below happen once per bill.
                    boolean isNeedSettle = false;
                    if (!ObjectUtils.isEmpty(preEntries)) {
                        settleByPreEntryBillList.add(arRecSettleBill);
                        isNeedSettle = true;
                    }

                    // 符合规则3的放入规则3结算list
                    DynamicObjectCollection detailEntries = arRecSettleBill.getDynamicObjectCollection("entry");
                    for (DynamicObject detailEntry : detailEntries) {
                        String corebillno = detailEntry.getString("e_corebillno");
                        // 期初应收单不参与按核心单据结算
                        if (StringUtils.isNotEmpty(corebillno) && !isPeriod) {
                            // The org's ar_013 must be true, and the first detail row with a core
                            // bill number is enough: the loop breaks so the bill is added to the
                            // core-bill list only once.
                            if (orgParametersMap != null && (boolean)orgParametersMap.get("ar_013")) {
                                settleByCoreBillBillList.add(arRecSettleBill);
                                isNeedSettle = true;
                                break;
                            }
                        }
                    }
                    if (isNeedSettle) {
                        needSettleBillList.add(arRecSettleBill);

                    }
                }

                // 根据审核规则预占质保金
                if (!needSettleBillList.isEmpty()) {
                    // Premium is occupied here and released after settlement, using the same
                    // premiumamt, so the premium part is held back from the settlement runs in
                    // between. The bills are reloaded with the lock write-back selector and saved,
                    // so the held amount is in the database while settlement runs.
                    List<Long> existHasPremiumBillIds = new ArrayList<>(8);
                    for (DynamicObject finArBill : needSettleBillList) {
                        BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                        if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                            existHasPremiumBillIds.add(finArBill.getLong("id"));
                        }
                    }
                    if (existHasPremiumBillIds.size() > 0) {
                        DynamicObject[] existHasPremiumBills =
                                BusinessDataServiceHelper.load("ar_finarbill",
                                        String.join(",", FinArBillHandleHelper.getLockWBSelector()),
                                        new QFilter[] {new QFilter("id", "in", existHasPremiumBillIds)});
                        for (DynamicObject finArBill : existHasPremiumBills) {
                            BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                            FinArExitPremiumWBServiceHelper.occupy(finArBill, disposeAmount);
                        }
                        SaveServiceHelper.save(existHasPremiumBills);
                    }
                }

                // 规则2结算预处理
                if (!ObjectUtils.isEmpty(settleByPreEntryBillList)) {
                    // Preentry settlement runs before core-bill settlement, so core-bill
                    // settlement sees the bills after any preentry settlement.
                    doSettleByPreEntry(settleByPreEntryBillList);
                }

                if (!settleByCoreBillBillList.isEmpty()) {
                    // Groups bills by their org's ar_003 value. Bills of orgs without parameters
                    // are dropped from core settlement here, though they are still passed to the
                    // source lookups below.
                    Map<String, List<DynamicObject>> needCoreSettleByModelMap = new HashMap<>(8);
                    // 对结算单据按照结算模式分类
                    for (DynamicObject finArBill : settleByCoreBillBillList) {
                        long orgId = finArBill.getLong("org.id");
                        Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                        if (ObjectUtils.isEmpty(orgParametersMap)) {
                            continue;
                        }
                        String settleModel = (String)orgParametersMap.get("ar_003");
                        List<DynamicObject> tempFinArBills = needCoreSettleByModelMap.getOrDefault(settleModel,
                                new ArrayList<>(64));
                        tempFinArBills.add(finArBill);
                        needCoreSettleByModelMap.put(settleModel, tempFinArBills);
                    }

                    // 得到可结算的预收单以及收款单
                    Map<String, Set<Long>> recedBillIdsMap =
                            SettleServiceHelper.getRecedBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
                    Map<String, Set<Long>> recBillIdsMap =
                            SettleServiceHelper.getRecBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
                    // 分模式进行规则3的自动结算
                    for (Map.Entry<String, List<DynamicObject>> entrySet : needCoreSettleByModelMap.entrySet()) {
                        // A fresh service is created per model. Within a model, pre-receipt bills
                        // settle before collection bills, each behind its own lock and with
                        // onlyByCoreBill set on the scheme.
                        IAutoSettleService service = new ArReceiveAutoSettleService();
                        String settleModel = entrySet.getKey();
                        List<DynamicObject> finArBills = entrySet.getValue();
                        Set<Long> arBillIds =
                                finArBills.stream().map(arBill -> arBill.getLong("id")).collect(Collectors.toSet());
                        Set<Long> recedBillIds = recedBillIdsMap.get(settleModel);
                        Set<Long> recBillIds = recBillIdsMap.get(settleModel);
                        if (!ObjectUtils.isEmpty(recedBillIds)) {
                            // 加锁，防止并发时候加载到相同的单据
                            CommonSettleServiceHelper.settleAddMutexCtrlInTX(recedBillIds, "ar_receivedbill", true);
                            // 结算服务
                            SettleSchemeVO scheme = new SettleSchemeVO();
                            scheme.setOnlyByCoreBill(true);
                            service.batchAutoSettle(arBillIds, "ar_receivedbill", recedBillIds, scheme);
                        }
                        if (!ObjectUtils.isEmpty(recBillIds)) {
                            // Collection bills get an extra check for unfinished transactions
                            // after locking; pre-receipt bills do not.
                            CommonSettleServiceHelper.settleAddMutexCtrlInTX(recBillIds, "cas_recbill", true);
                            // 判断结算的收款单是否存在未处理完成的事务
                            TxSettleServiceHelper
                                .validateRecBillIsExistUnfinishedTx(recBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                            SettleSchemeVO scheme = new SettleSchemeVO();
                            scheme.setOnlyByCoreBill(true);
                            service.batchAutoSettle(arBillIds, "cas_recbill", recBillIds, scheme);
                        }
                    }

                }

                // 根据审核规则释放质保金
                if (!needSettleBillList.isEmpty()) {
                    // Releases exactly the premium amount occupied above. The bills are reloaded
                    // first, so the release starts from whatever state the settlement runs saved.
                    List<Long> existHasPremiumBillIds = new ArrayList<>(8);
                    for (DynamicObject finArBill : needSettleBillList) {
                        BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                        if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                            existHasPremiumBillIds.add(finArBill.getLong("id"));
                        }
                    }
                    if (existHasPremiumBillIds.size() > 0) {
                        DynamicObject[] existHasPremiumBills =
                                BusinessDataServiceHelper.load("ar_finarbill",
                                        String.join(",", FinArBillHandleHelper.getLockWBSelector()),
                                        new QFilter[] {new QFilter("id", "in", existHasPremiumBillIds)});
                        for (DynamicObject finArBill : existHasPremiumBills) {
                            BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                            FinArExitPremiumWBServiceHelper.release(finArBill, disposeAmount);
                        }
                        SaveServiceHelper.save(existHasPremiumBills);
                    }
                }

            }
        }
    }

    /**
     * 审核时生成收入确认单
     * @param entities DynamicObject[]
     */
    private void genRevCfmBill(DynamicObject[] entities) {
        // Generation is attempted for every audited bill and the helper decides which bills
        // produce a revenue confirmation bill. Only its KDBizException is rewrapped, under the
        // FinArBillAuditOp_2 message.
        try {
            RevCfmBillSerivceHelper.getInstance().genRevCfmBill(entities);
        } catch (KDBizException e1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("财务应收单自动下推收入确认单失败，失败原因 : %s",
                            "FinArBillAuditOp_2", "fi-ar-opplugin", new Object[0]), e1.getMessage()));
        }
    }

    /**
     * processArToSm fills paramList in place with one map per write-back target, each tagged with
     * a wbtype. salorder maps drive both the sales order and the sales contract write-back;
     * salcontract maps drive only the contract write-back. Maps with any other wbtype are ignored
     * here.
     */
    private void writeBackToScm(DynamicObject[] entities) {
        List<Map<String, Object>> paramList = new ArrayList<>(1);
        ArApProcessParamsHelper.processArToSm(paramList, entities, true);
        List<Map<String, Object>> salOrderParamList =
                paramList.stream().filter(map -> "salorder".equals(map.get("wbtype"))).collect(Collectors.toList());
        if (salOrderParamList.size() > 0) {
            Settle4ScmcHelper.disposeArToSalOrder(salOrderParamList, true);
            Settle4ScmcHelper.disposeSaleCont(salOrderParamList, true);
        }
        List<Map<String, Object>> salContractParamList =
                paramList.stream().filter(map -> "salcontract".equals(map.get("wbtype"))).collect(Collectors.toList());
        if (salContractParamList.size() > 0) {
            Settle4ScmcHelper.disposeSaleCont(salContractParamList, true);
        }
    }

    /**
     * 给源单为财务应收单的调账单拆分计划行，并进行源单ID和源单分录ID 赋值
     * @param dataEntities DynamicObject[] 单据数据包
     */
    private void setSrcIdAndEntryIdForAdjustBill(DynamicObject[] dataEntities) {
        // 1 过滤出符合转入场景的单据 调账单
        List<DynamicObject> adjustBills = new ArrayList<>(dataEntities.length);
        // Step 1 keeps adjustment bills whose source type is ar_finarbill. An empty result ends
        // the method before any database load.
        for (DynamicObject dataEntity : dataEntities) {
            boolean isAdjust = BillTypeConsts.ARFIN_BORROW.equals(dataEntity.getLong("billtype.id"));
            String sourceBillType = dataEntity.getString("sourcebilltype");
            if (isAdjust && "ar_finarbill".equals(sourceBillType)) {
                adjustBills.add(dataEntity);
            }
        }
        if (adjustBills.size() == 0) {
            return;
        }
        // 2 加载过滤出来的调账单的所属组织的结算参数
        // 2.1 提取 调账单的所属组织、源单ID
        Set<Long> orgIds = new HashSet<>(1);
        Set<Long> srcIds = new HashSet<>(1);
        // Collects the org IDs and the e_srcid of every detail row, so one load covers all source
        // bills of all adjustment bills.
        for (DynamicObject adjustBill : adjustBills) {
            orgIds.add(adjustBill.getLong("org.id"));
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailEntry : detailEntries) {
                srcIds.add(detailEntry.getLong("e_srcid"));
            }
        }
        // These loaded source copies are also where unplanlockamt is reduced later. Several
        // adjustment bills against the same source therefore draw down one running balance held in
        // srcFinBillMap.
        DynamicObject[] srcFinBills = BusinessDataServiceHelper.load("ar_finarbill",
                "id,org,recamount,unplanlockamt,planlockedamt,settleversion,e_splitdimensionid,p_splitdimensionid",
                new QFilter[] {new QFilter("id", "in", srcIds)});
        Map<Long, DynamicObject> srcFinBillMap = new HashMap<>(srcFinBills.length);
        for (DynamicObject srcFinBill : srcFinBills) {
            srcFinBillMap.put(srcFinBill.getLong("id"), srcFinBill);
        }
        // If no source bill is found, nothing is changed.
        if (srcFinBills.length == 0) {
            return;
        }
        // 组织的结算参数
        Map<Long, Integer> settleParamMap = ArApHelper.batchGetArSettleParam(orgIds);
        // 只保留组织结算参数为2且源单不是老版本数据的调账单
        Iterator<DynamicObject> iterator = adjustBills.iterator();
        // Step 3 keeps a bill only when its org's settle parameter is 2 and its source bill is not
        // an old-version bill. The source is taken from the first detail row's e_srcid, so that
        // row decides for the whole bill.
        while (iterator.hasNext()) {
            DynamicObject adjustBill = iterator.next();
            long orgId = adjustBill.getLong("org.id");
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            long sourceBillId = detailEntries.get(0).getLong("e_srcid");
            if (settleParamMap.get(orgId).intValue() == 2
                && !SettleVersionServiceHelper.isOldVersion(srcFinBillMap.get(sourceBillId))) {
                continue;
            }
            iterator.remove();
        }
        if (adjustBills.size() == 0) {
            return;
        }
        // 4 校验调账单金额是否超过源单金额，超过则直接移出源单，不填充srcid和srcentryid
        Iterator<DynamicObject> remainIterator = adjustBills.iterator();
        // Step 4 drops bills whose source is missing, whose recamount is positive, or whose amount
        // would overdraw the source, meaning |recamount| plus the source's summed planlockedamt
        // exceeds the source recamount. For example, with a source of 1000 and 600 locked, an
        // adjustment of -300 stays (900) and -500 is removed (1100). A removed bill keeps its
        // original plan rows.
        while (remainIterator.hasNext()) {
            DynamicObject adjustBill = remainIterator.next();
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            long srcBilllId = detailEntries.get(0).getLong("e_srcid");
            DynamicObject sourceBill = srcFinBillMap.get(srcBilllId);

            BigDecimal adjustPriceTaxTotal = adjustBill.getBigDecimal("recamount");
            if (sourceBill == null || adjustPriceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {// 可能单据被删除了
                remainIterator.remove();
                continue;
            }
            BigDecimal sourcePriceTaxTotal = sourceBill.getBigDecimal("recamount");
            DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
            BigDecimal planLockedAmt = BigDecimal.ZERO;
            for (DynamicObject planEntry : sourcePlanEntries) {
                planLockedAmt = planLockedAmt.add(planEntry.getBigDecimal("planlockedamt"));
            }
            if (adjustPriceTaxTotal.abs().add(planLockedAmt).compareTo(sourcePriceTaxTotal) > 0) {
                // 调账单的调整金额加上源单计划行锁定金额超过了源单总金额的移出
                remainIterator.remove();
            }
        }
        if (adjustBills.size() == 0) {
            return;
        }
        // 5 给调账单的分录设置付款维度ID，给计划行设置源单ID和源单分录ID
        // map的key为源单分录ID，value为源单对应分录的付款维度ID
        Map<Long, Integer> srcEntryIdToDimensionId = new HashMap<>(8);
        // Step 5 maps every source detail row ID to its e_splitdimensionid and copies that value
        // onto each adjustment detail row through e_srcentryid. A row whose e_srcentryid has no
        // match gets null.
        for (DynamicObject srcFinBill : srcFinBills) {
            DynamicObjectCollection detailEntries = srcFinBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailEntry : detailEntries) {
                srcEntryIdToDimensionId.put(detailEntry.getLong("id"), detailEntry.getInt("e_splitdimensionid"));
            }
        }
        for (DynamicObject adjustBill : adjustBills) {
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            // 1. 手动设置明细行付款维度ID
            for (DynamicObject detailEntry : detailEntries) {
                long srcEntryId = detailEntry.getLong("e_srcentryid");
                detailEntry.set("e_splitdimensionid", srcEntryIdToDimensionId.get(srcEntryId));
            }
        }
        //加载收款的付款维度字段映射
        Map<Long, PayDimensionHelper.DimFieldMappingResult> dimFieldMappingCache = batchLoadRecDimFieldMappings(adjustBills);
        // 2. 根据源单ID和付款维度ID进行计划行拆分
        splitPlanEntryBySrcIdAndDimensionId(adjustBills, dimFieldMappingCache);
        // 3. 给计划行设置源单ID和源单分录ID
        setAdjustBillPlanEntrySrcIdAndEntryId(adjustBills, srcFinBillMap);
        // 4. 重新生成调账单的付款维度ID
        reSetSplitDimensionId(adjustBills, dimFieldMappingCache);

    }

    /**
     * 根据源单ID和付款维度ID进行计划行拆分
     * @param adjustBills
     */
    private void splitPlanEntryBySrcIdAndDimensionId(List<DynamicObject> adjustBills, Map<Long, PayDimensionHelper.DimFieldMappingResult> dimFieldMappingCache) {
        // Per bill, detail rows are grouped by e_srcid and e_splitdimensionid, plus any receivable
        // dimension fields from the mapping, and each group becomes one plan row.
        // dimensionMappings is a LinkedHashMap, so the detail-to-plan field pairs stay in the same
        // order as the dimensions handed to PlanSplitService.
        for (DynamicObject adjustBill : adjustBills) {
            Map<String, String> dimensionMappings = new LinkedHashMap<>(8);
            List<String> dimensions = new ArrayList<>(8);
            dimensionMappings.put("e_srcid", "p_sourcebillid");
            dimensionMappings.put("e_splitdimensionid", "p_splitdimensionid");
            dimensions.add("e_srcid");
            dimensions.add("e_splitdimensionid");
            // A null or zero dimension ID leaves only the two base dimensions; a non-zero ID with
            // no cached mapping also falls back to them.
            Long recDimensionId = PayDimensionHelper.getPayDimensionId(adjustBill);
            if (recDimensionId != null && recDimensionId != 0L) {
                PayDimensionHelper.DimFieldMappingResult mappingResult = dimFieldMappingCache.get(recDimensionId);
                if (mappingResult != null) {
                    LinkedHashMap<String, String> recDimMappings = PayDimensionHelper.buildDimensionMappings(mappingResult);
                    dimensionMappings.putAll(recDimMappings);
                    dimensions.addAll(recDimMappings.keySet());
                }
            }
            PlanSplitService splitService = new PlanSplitService(adjustBill, dimensions);
            List<PlanRowData> planRowDatas = splitService.execute();
            DynamicObjectCollection planEntries = adjustBill.getDynamicObjectCollection("planentity");
            // The existing plan rows are discarded and fully replaced; fields not set below keep
            // the defaults of a new row.
            planEntries.clear();
            // 单据解锁计划行按照源单分组数据进行拆分
            DynamicObject settlementType = adjustBill.getDynamicObject("settlementtype");
            // Rows are numbered from 1 in the order PlanSplitService returns them.
            for (int i = 0; i < planRowDatas.size(); i++) {
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                Map<String, Object> dimensionMap = groupData.getDimensionMap();
                DynamicObject planEntry = new DynamicObject(planEntries.getDynamicObjectType());
                planEntry.set("seq", i + 1);
                // Each group's dimension values are copied from the detail field names to the plan
                // field names; for example, the group's e_srcid value goes to p_sourcebillid.
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    Object dimensionValue = dimensionMap.get(detailKey);
                    planEntry.set(planKey, dimensionValue);
                }
                // Each new row starts fully unlocked and unsettled: planpricetax, unplanlockamt
                // and unplansettleamt all get the group's price-tax total, and the local fields
                // get its local total.
                BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
                planEntry.set("planpricetax", priceTaxTotal);
                planEntry.set("unplanlockamt", priceTaxTotal);
                planEntry.set("unplansettleamt", priceTaxTotal);

                BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
                planEntry.set("planpricetaxloc", priceTaxTotalLocal);
                planEntry.set("unplansettlelocamt", priceTaxTotalLocal);
                // The due date and rate come from the plan row data; the settlement type is the
                // bill header's and is the same for every row.
                planEntry.set("planduedate", planRowData.getDueDate());
                planEntry.set("plansettletype", settlementType);
                planEntry.set("p_recrate", planRowData.getRate());
                planEntries.add(planEntry);
            }
        }
    }

    /** 批量加载所有单据的收款维度字段映射 */
    private Map<Long, PayDimensionHelper.DimFieldMappingResult> batchLoadRecDimFieldMappings(List<DynamicObject> adjustBills) {
        // Collects only distinct non-null, non-zero dimension IDs. When there are none, an empty
        // map is returned without any lookup, and callers then get null from it for every ID.
        Set<Long> recDimensionIds = new HashSet<>(adjustBills.size());
        for (DynamicObject adjustBill : adjustBills) {
            Long recDimensionId = PayDimensionHelper.getPayDimensionId(adjustBill);
            if (recDimensionId != null && recDimensionId != 0L) {
                recDimensionIds.add(recDimensionId);
            }
        }
        if (recDimensionIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return PayDimensionHelper.batchGetDimFieldMappings("ar_finarbill", recDimensionIds);
    }

    /** 根据收款付款维度字段列表，提取 DynamicObject 型字段的ID拼成维度键后缀 */
    private String buildDimMemberKeySuffix(DynamicObject entry, Collection<String> dimFields) {
        // No fields gives an empty suffix, so the key falls back to the source ID and the split
        // dimension ID alone.
        if (dimFields == null || dimFields.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Appends _ and an ID for each field in collection order. A field whose value is not a
        // reference object, or is null, contributes _0. For fields [a, b] where a holds an object
        // with id 7 and b is null, the suffix is _7_0.
        for (String field : dimFields) {
            Object value = entry.get(field);
            long dimId = 0L;
            if (value instanceof DynamicObject) {
                dimId = ((DynamicObject)value).getLong("id");
            }
            sb.append("_").append(dimId);
        }
        return sb.toString();
    }

    /**
     * 给计划行设置源单ID和源单分录ID，并按源单计划行未锁定金额拆分
     * @param adjustBills
     * @param srcFinBillMap
     */
    private void setAdjustBillPlanEntrySrcIdAndEntryId(List<DynamicObject> adjustBills,
                                                       Map<Long, DynamicObject> srcFinBillMap) {
        // 同源ID同付款维度的计划行累加金额校验
        validateAdjustAmtNotExceedSrcUnlockAmt(adjustBills, srcFinBillMap);
        // For each non-zero plan row, walks the source bill's plan rows that have the same
        // p_splitdimensionid and cuts off min(|remaining|, |source unplanlockamt|) per source row,
        // signed like the plan row, until the plan row is used up. Each piece becomes a new plan
        // row that points at its source plan row through p_sourcebillentryid. The source rows'
        // unplanlockamt is reduced in memory, so later plan rows and later bills see the lower
        // balance.
        for (DynamicObject adjustBill : adjustBills) {
            // The base currency precision, quotation and exchange rate feed the local-amount
            // conversion in getLocalAmt.
            int basePrecision = adjustBill.getInt("basecurrency.amtprecision");
            String quotation = adjustBill.getString("quotation");
            BigDecimal exchange = adjustBill.getBigDecimal("exchangerate");
            DynamicObjectCollection adjustPlanEntries = adjustBill.getDynamicObjectCollection("planentity");
            List<DynamicObject> newPlanEntries = new ArrayList<>(1);
            int seqCount = 0;
            // Each piece starts as a deep clone of its adjustment plan row, so fields not
            // overwritten below carry over from that row.
            CloneUtils clone = new CloneUtils(true, true);
            for (DynamicObject adjustPlanEntry : adjustPlanEntries) {
                BigDecimal planEntryPriceTaxTotal = adjustPlanEntry.getBigDecimal("planpricetax");
                // Zero plan rows never reach newPlanEntries, so they disappear from the bill.
                if (planEntryPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal planEntryPriceTaxLocalTotal = adjustPlanEntry.getBigDecimal("planpricetaxloc");
                BigDecimal planRecRate = adjustPlanEntry.getBigDecimal("p_recrate");
                // 本计划行剩余待拆分金额
                BigDecimal remainAmt = planEntryPriceTaxTotal;
                // 已拆分的本币金额累计
                BigDecimal remainLocalAmt = BigDecimal.ZERO;
                BigDecimal remainRate = BigDecimal.ZERO;
                long srcBillId = adjustPlanEntry.getLong("p_sourcebillid");
                DynamicObject sourceBill = srcFinBillMap.get(srcBillId);
                DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
                // 本次计划行含税金额方向
                BigDecimal amtDirection = new BigDecimal(planEntryPriceTaxTotal.signum());
                for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
                    int srcPlanSplitDimensionId = sourcePlanEntry.getInt("p_splitdimensionid");
                    int transferPlanSplitDimensionId = adjustPlanEntry.getInt("p_splitdimensionid");
                    // The match uses the split dimension ID as it stands before renumbering, which
                    // is the source's own dimension ID copied in during step 5.
                    if (srcPlanSplitDimensionId != transferPlanSplitDimensionId) {
                        continue;
                    }
                    BigDecimal planUnLockAmt = sourcePlanEntry.getBigDecimal("unplanlockamt");// 未锁定金额
                    BigDecimal sourceUnLockAmtDirection = new BigDecimal(planUnLockAmt.signum());// 源单未锁定金额的方向
                    // Used-up source rows are skipped, so one source row can feed several
                    // adjustment plan rows until its unlocked amount reaches zero.
                    if (planUnLockAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Example: a plan row of -300 against source rows with 200 and 500 unlocked
                    // yields pieces of -200 and then -100; the first source row drops to 0 and the
                    // second to 400.
                    DynamicObject planEntry = (DynamicObject)clone.clone(adjustPlanEntry);
                    // 当前计划行总含税金额
                    BigDecimal curEntryAmt = amtDirection.multiply(
                            remainAmt.abs().compareTo(planUnLockAmt.abs()) > 0 
                            ? planUnLockAmt.abs()
                            : remainAmt.abs());
                    BigDecimal curEntryLocalAmt = getLocalAmt(curEntryAmt, quotation, exchange, basePrecision);
                    seqCount++;
                    planEntry.set("seq", seqCount);
                    planEntry.set("planpricetax", curEntryAmt);
                    planEntry.set("planpricetaxloc", curEntryLocalAmt);
                    planEntry.set("unplansettleamt", curEntryAmt);
                    planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                    planEntry.set("unplanlockamt", curEntryAmt);
                    planEntry.set("planduedate", adjustPlanEntry.get("planduedate"));
                    planEntry.set("plansettletype", adjustBill.get("settlementtype"));
                    // 当前计划行收款比例
                    BigDecimal recRate = curEntryAmt.divide(planEntryPriceTaxTotal, 2, RoundingMode.DOWN)
                            .multiply(planRecRate).setScale(2, RoundingMode.DOWN);
                    // The rate share is piece divided by total, truncated to 2 places, times the
                    // row's rate, truncated again. For -200 of -300 with rate 100, that is 0.66 x
                    // 100 = 66.00.
                    planEntry.set("p_recrate", recRate);
                    planEntry.set("p_sourcebillid", srcBillId);
                    planEntry.set("p_sourcebillentryid", sourcePlanEntry.getLong("id"));

                    // Only non-zero pieces become plan rows. The source row's unlocked amount is
                    // then reduced by the piece's size in the source's own sign, so for example an
                    // unlocked -500 minus a piece of 100 gives -400 and its magnitude only shrinks
                    // toward zero.
                    if (curEntryAmt.signum() != 0) {
                        newPlanEntries.add(planEntry);
                    }
                    // 余额
                    remainAmt = remainAmt.subtract(curEntryAmt);
                    // 扣减源单计划行的未锁定金额
                    sourcePlanEntry.set("unplanlockamt",
                            planUnLockAmt.subtract(curEntryAmt.abs().multiply(sourceUnLockAmtDirection)));
                    // When the plan row is used up, the last piece takes its local amount and rate
                    // by difference: the local total minus the earlier pieces' local amounts, and
                    // the row rate minus the earlier rates. The pieces therefore add up exactly to
                    // the original row; in the example above the second piece gets rate 34.
                    if (remainAmt.compareTo(BigDecimal.ZERO) == 0) {
                        // 最后一笔用差法剩余本币和比例
                        curEntryLocalAmt = planEntryPriceTaxLocalTotal.subtract(remainLocalAmt);
                        planEntry.set("planpricetaxloc", curEntryLocalAmt);
                        planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                        planEntry.set("p_recrate", planRecRate.subtract(remainRate));
                        break;
                    } else {
                        // Otherwise the running local and rate totals grow, so the difference
                        // taken on the last piece stays correct.
                        remainLocalAmt = remainLocalAmt.add(curEntryLocalAmt);
                        remainRate = remainRate.add(recRate);
                    }
                }

            }
            // The bill's plan rows are replaced by the pieces. An adjustment plan row with no
            // matching unlocked source amount leaves no row behind.
            adjustPlanEntries.clear();
            adjustPlanEntries.addAll(newPlanEntries);
        }

    }

    /**
     * 校验：同源ID同付款维度的分录累加金额不可超过源单该付款维度的未锁定金额
     * @param adjustBills 调账单列表
     */
    private void validateAdjustAmtNotExceedSrcUnlockAmt(List<DynamicObject> adjustBills,
                                                         Map<Long, DynamicObject> srcFinBillMap) {
        // Per bill, sums |e_recamount| of the detail rows by the key sourceId_splitDimensionId and
        // compares each sum with the summed |unplanlockamt| of the source plan rows under the same
        // key; a missing key counts as 0. For example, rows of -150 and -100 on key 10_0 against
        // 200 unlocked at the source give 250 > 200, so the audit fails and the message names
        // every plan row on that key.
        for (DynamicObject adjustBill : adjustBills) {
            // 收集该调账单分录涉及的源单ID集合
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            Set<Long> srcBillIds = new HashSet<>(4);
            for (DynamicObject detailEntry : detailEntries) {
                srcBillIds.add(detailEntry.getLong("e_srcid"));
            }

            // 为所有涉及的源单构建 (srcBillId_splitDimensionId -> unplanlockamt.abs) 映射
            Map<String, BigDecimal> srcUnlockAmtByDim = new HashMap<>(8);
            for (Long srcBillId : srcBillIds) {
                DynamicObject sourceBill = srcFinBillMap.get(srcBillId);
                if (sourceBill == null) {
                    continue;
                }
                DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
                for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
                    String key = srcBillId + "_"
                            + sourcePlanEntry.getInt("p_splitdimensionid");
                    srcUnlockAmtByDim.merge(key, sourcePlanEntry.getBigDecimal("unplanlockamt").abs(),
                            BigDecimal::add);
                }
            }

            // 按 (srcBillId, splitDimensionId) 累加调账单分录的 e_recamount.abs()
            Map<String, BigDecimal> adjustAmtByDim = new LinkedHashMap<>(8);
            for (DynamicObject detailEntry : detailEntries) {
                String key = detailEntry.getLong("e_srcid") + "_"
                        + detailEntry.getInt("e_splitdimensionid");
                adjustAmtByDim.merge(key, detailEntry.getBigDecimal("e_recamount").abs(), BigDecimal::add);
            }

            DynamicObjectCollection adjustPlanEntries = adjustBill.getDynamicObjectCollection("planentity");
            // 收集各维度key对应的计划行序号列表
            Map<String, List<Integer>> dimToPlanRowSeqs = new LinkedHashMap<>(8);
            // Plan row numbers are 1-based positions in the current plan collection, which the
            // split step rebuilt so that seq matches position.
            int planRowSeq = 0;
            for (DynamicObject adjustPlanEntry : adjustPlanEntries) {
                planRowSeq++;
                String key = adjustPlanEntry.getLong("p_sourcebillid") + "_"
                        + adjustPlanEntry.getInt("p_splitdimensionid");
                dimToPlanRowSeqs.computeIfAbsent(key, k -> new ArrayList<>(4)).add(planRowSeq);
            }

            // 校验每个维度累加金额是否超过源单对应维度的未锁定金额
            for (Map.Entry<String, BigDecimal> entry : adjustAmtByDim.entrySet()) {
                BigDecimal adjustAmt = entry.getValue();
                BigDecimal srcUnlockAmt = srcUnlockAmtByDim.getOrDefault(entry.getKey(), BigDecimal.ZERO);
                // The first over-limit key throws at once; this check changes no data.
                if (adjustAmt.compareTo(srcUnlockAmt) > 0) {
                    String rowSeqs = dimToPlanRowSeqs.getOrDefault(entry.getKey(), Collections.emptyList())
                            .stream().map(String::valueOf).collect(Collectors.joining(","));
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString(
                                            "调整单计划行第%s行的应收金额超过了原单对应维度的应收金额，请修改。",
                                            "FinarBillAuditOp_6", "fi-ar-opplugin", new Object[0]),
                                    rowSeqs));
                }
            }
        }
    }

    /**
     * 解锁金额拆分，生成的计划行表体(根据源单的ID和付款维度)，这里新生成付款维度，回写到分录和计划行中
     * @param adjustBills
     */
    private void reSetSplitDimensionId(List<DynamicObject> adjustBills,
                                       Map<Long, PayDimensionHelper.DimFieldMappingResult> dimFieldMappingCache) {
        // Renumbers split dimensions densely from 0 within each bill. Each plan row is keyed by
        // its source ID, its current split dimension ID and the IDs in its dimension fields; a new
        // key gets the next number and a repeated key reuses its number. Detail rows build the
        // same kind of key from e_srcid, e_splitdimensionid and their own dimension fields, and
        // take the number of the matching plan key.
        for (DynamicObject adjustBill : adjustBills) {
            // 加载明细行和计划行 付款维度 组合标识计划行维度值
            Long recDimensionId = PayDimensionHelper.getPayDimensionId(adjustBill);
            LinkedHashMap<String, String> recDimMappings = new LinkedHashMap<>(0);
            if (recDimensionId != null && recDimensionId != 0L) {
                PayDimensionHelper.DimFieldMappingResult mappingResult = dimFieldMappingCache.get(recDimensionId);
                if (mappingResult != null) {
                    recDimMappings = PayDimensionHelper.buildDimensionMappings(mappingResult);
                }
            }
            // values() and keySet() of one LinkedHashMap list the paired plan and detail fields in
            // the same order, so a plan row and a detail row with the same dimension members
            // produce the same suffix.
            Collection<String> planDimFields = recDimMappings.values();
            Collection<String> detailDimFields = recDimMappings.keySet();
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            DynamicObjectCollection planEntries = adjustBill.getDynamicObjectCollection("planentity");
            int splitDimensionIdIndex = 0;
            // 先遍历计划行表体，记录标识和生成新付款维度ID，并回写到计划行中
            // key: 源单ID_源付款维度ID_计划行字段维度值，用于区分根据计划行维度
            Map<String, Integer> planSrcIdToSplitDimensionId = new HashMap<>(8);
            for (DynamicObject planEntry : planEntries) {
                long srcBillId = planEntry.getLong("p_sourcebillid");
                int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
                String key = srcBillId + "_" + planSplitDimensionId + buildDimMemberKeySuffix(planEntry, planDimFields);
                Integer newSplitDimensionId = planSrcIdToSplitDimensionId.get(key);
                logger.info("planKey: {}, newSplitDimensionId: {}, splitDimensionIdIndex: {}", key, newSplitDimensionId,
                        splitDimensionIdIndex);
                // Example: plan rows keyed 10_0, 10_1 and 10_0 get 0, 1 and 0.
                if (newSplitDimensionId == null) {
                    planSrcIdToSplitDimensionId.put(key, splitDimensionIdIndex);
                    planEntry.set("p_splitdimensionid", splitDimensionIdIndex);
                    splitDimensionIdIndex++;
                } else {
                    planEntry.set("p_splitdimensionid", newSplitDimensionId);
                }
            }
            for (DynamicObject detailEntry : detailEntries) {
                long srcBillId = detailEntry.getLong("e_srcid");// 这个是跟付款维度一起唯一固定原来的分录付款维度的
                int detailOldSplitDimensionId = detailEntry.getInt("e_splitdimensionid");
                String key = srcBillId + "_" + detailOldSplitDimensionId + buildDimMemberKeySuffix(detailEntry, detailDimFields);
                logger.info("detailKey: {}, splitDimensionIdIndex : {}", key, planSrcIdToSplitDimensionId.get(key));
                // A detail key with no plan counterpart, for example when all of its cut plan rows
                // were dropped, sets the field to null.
                detailEntry.set("e_splitdimensionid", planSrcIdToSplitDimensionId.get(key));
            }
        }
    }

    /**
     * 应收单金额拆分 本币更新
     * @param amount 拆分金额
     * @param quotation 报价方向
     * @param exchange 汇率
     * @param precision 本位币精度
     * @return 本币金额
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        // Quotation "1" divides by the rate and any other value multiplies; both round half-up to
        // the base precision. For example, 100 at rate 6.5 with precision 2 gives 15.38 when
        // dividing and 650.00 when multiplying. A zero rate under "1" throws ArithmeticException.
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }

    /**
     * Returns true only when the header recamount is zero and the amounts are also zero at the
     * level the org's settle parameter selects. With parameter 1, every detail e_recamount must be
     * zero. Otherwise, every plan row planpricetax must be zero for bills not of the old version,
     * and old-version bills pass on the header check alone. A non-zero header returns false at
     * once without touching orgMap.
     */
    private boolean checkAmt4Settled(DynamicObject entity, Map<Long, Integer> orgMap) {
        if (BigDecimal.ZERO.compareTo(entity.getBigDecimal("recamount")) != 0) {
            return false;
        }

        boolean isSettled = true;
        Long orgPk = entity.getDynamicObject("org").getLong("id");
        Integer param = orgMap.get(orgPk);
        // A missing value is fetched and cached in the shared orgMap for later bills of the same
        // org.
        if (ObjectUtils.isEmpty(param)) {
            param = ArApHelper.getArSettleParam(orgPk);
            orgMap.put(orgPk, param);
        }
        if (1 == param.intValue()) {
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_recamount")) != 0) {
                    isSettled = false;
                    break;
                }
            }

        } else {
            boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(entity);
            if (!isOldVersion) {
                DynamicObjectCollection planEntries =
                        entity.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    if (BigDecimal.ZERO.compareTo(planEntry.getBigDecimal("planpricetax")) != 0) {
                        isSettled = false;
                    }
                }
            }

        }
        return isSettled;
    }

    /**
     * 按预收票据进行规则二的自动结算
     * 
     * @param settleByPreEntryBillList
     */
    private void doSettleByPreEntry(List<DynamicObject> settleByPreEntryBillList) {
        // key: 预收单类型， value：id列表
        Map<String, Set<Long>> preInfoMap = new HashMap<>(settleByPreEntryBillList.size());
        // Groups preentry bill IDs by y_billtype and skips rows with zero y_settleamt. Only the
        // cas_recbill and ar_receivedbill groups are read afterwards, so rows of any other type
        // take no part.
        for (DynamicObject bill : settleByPreEntryBillList) {
            DynamicObjectCollection preEntry = bill.getDynamicObjectCollection("preentry");
            for (DynamicObject row : preEntry) {
                long preBillId = row.getLong("y_billid");
                String preBillType = row.getString("y_billtype");
                BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                // 跳过结算金额为0的预收款单
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Set<Long> ids = preInfoMap.get(preBillType);
                if (ids == null) {
                    ids = new HashSet<>(2);
                }
                ids.add(preBillId);
                preInfoMap.put(preBillType, ids);
            }
        }
        // 记录每张预收单对应分录的可结算余额，后续不能重复取值
        // key:preId value:key preEntryId value：canSettleAmt
        Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap = new HashMap<>(2);
        // 记录每张预收单各组织的最新可用余额
        Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap = new HashMap<>(2);
        // 收款单和预收单的id集合
        Set<Long> recIds = preInfoMap.get("cas_recbill");
        Set<Long> receivedIds = preInfoMap.get("ar_receivedbill");
        // 1.加锁并进行结算前校验
        DynamicObject[] recArr =
            recValidateBeforeSettle(recIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);
        // Both validators fill the shared balance maps: asstUnsettleAmtMap gets each source bill's
        // unsettled amount per row, and asstOrgAmtMap gets its total per org. These are running
        // balances consumed by every audited bill below, so two bills drawing on one source cannot
        // together take more than it holds.
        DynamicObject[] receivedArr =
            receivedValidateBeforeSettle(receivedIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);
        // The merged array of loaded sources ends the method here when it is empty.
        DynamicObject[] recMergeArr = (DynamicObject[])ArrayUtils.addAll(recArr, receivedArr);
        if (ObjectUtils.isEmpty(recMergeArr)) {
            return;
        }
        // One VO list is built from the merged source bills and grouped by entry ID; every
        // settlement line below is a clone of one of these VOs with its amount replaced.
        List<BillSettleVO> tempVOs = RecBillHandlerHelper.getAsstListVO(recMergeArr);
        // 记录每个分录的初始可结算金额
        Map<Long, List<BillSettleVO>> entryIdVOMap =
            tempVOs.stream().collect(Collectors.groupingBy(BillSettleVO::getEntryId));
        Set<Long> mainBillIdSet = settleByPreEntryBillList.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
        // Looks up the dimension IDs of the audited bills. When there are none, no dimension
        // values are loaded and the main bills are later loaded without dimension fields.
        Map<Long, Long> billDimMap =
            CommonSettleServiceHelper.queryAllDimensionIds("ar_finarbill", mainBillIdSet);
        Collection<Long> allDimIds = billDimMap.isEmpty() ? Collections.emptyList() : new HashSet<>(billDimMap.values());
        Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache = new HashMap<>();
        // 按选定的维度加载收款单/预收单的付款维度值
        if (!allDimIds.isEmpty()) {
            // The source bills are reloaded with the dimension fields so their values can be
            // written into the VOs' extension fields, sharing dimMappingCache with the main-side
            // fill later.
            if (!ObjectUtils.isEmpty(recIds)) {
                DynamicObject[] recDimArr =
                    RecBillHandlerHelper.loadRec(new QFilter[] {new QFilter("id", "in", recIds)}, allDimIds);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(tempVOs, recDimArr,
                    "cas_recbill", "entry", allDimIds, dimMappingCache);
            }
            if (!ObjectUtils.isEmpty(receivedIds)) {
                DynamicObject[] receivedDimArr =
                    RecBillHandlerHelper.loadReced(new QFilter[] {new QFilter("id", "in", receivedIds)}, allDimIds);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(tempVOs, receivedDimArr,
                    "ar_receivedbill", "entry", allDimIds, dimMappingCache);
            }
        }
        // 2.按照组织进行分组，构建结算方案
        if (!ObjectUtils.isEmpty(asstUnsettleAmtMap)) {
            // Settlement runs per org, each org with its own scheme that carries the org's settle
            // parameter and PreEntrySettleMatchService as the match service class.
            Map<Long, List<DynamicObject>> billsByOrg =
                settleByPreEntryBillList.stream().collect(Collectors.groupingBy(finBill -> finBill.getLong("org.id")));
            Map<Long, Integer> orgSettleEntry = ArApHelper.batchGetArSettleParam(billsByOrg.keySet());
            for (Map.Entry<Long, List<DynamicObject>> entry : billsByOrg.entrySet()) {
                Long orgId = entry.getKey();
                int settleEntry = orgSettleEntry.get(orgId);
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setSettle(true);
                scheme.setSettleEntryParam(settleEntry);
                scheme.setMatchServiceClass("kd.fi.arapcommon.service.match.PreEntrySettleMatchService");
                List<BillSettleVO> asstListVO = new ArrayList<>(1);

                for (DynamicObject finBill : entry.getValue()) {
                    long id = finBill.getLong("id");
                    String mainBillno = finBill.getString("billno");
                    // rowIndex counts the settlement lines produced for this bill and appears in
                    // the shortage message.
                    int rowIndex = 1;
                    // 预收票据带有分录ID时，按指定分录结算
                    boolean isMergeRows = finBill.getDynamicObjectCollection("preentry").get(0)
                        .getLong("y_billentryid") != 0L;
                    // The first preentry row decides the mode for the whole bill. With a source
                    // entry ID, each row settles against that exact source row; otherwise amounts
                    // are drawn from the source's rows in order, limited to rows of the bill's
                    // org.
                    if (isMergeRows) {
                        for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                            long asstId = row.getLong("y_billid");
                            long asstEntryId = row.getLong("y_billentryid");
                            String asstBillno = row.getString("y_billno");
                            BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                            // 跳过结算金额为0的预收款单
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            // The named source row must still hold at least |y_settleamt|. A row
                            // the validator filtered out has no entry here, and that fails as a
                            // shortage.
                            BigDecimal canSettleAmt = asstUnsettleAmtMap.get(asstId).get(asstEntryId);
                            logger.info("canSettleAmt:{}, settleAmt:{}, asstId:{}, asstEntryId:{}", canSettleAmt,
                                settleAmt, asstId, asstEntryId);
                            if (canSettleAmt == null || canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                                throw new KDBizException(String.format(
                                    ResManager.loadKDString("财务应收单“%1$s”第%2$s行关联的预收款单“%3$s”未结算金额不足，请修改。",
                                        "FinArBillAuditOp_4", "fi-ar-opplugin", new Object[0]),
                                    mainBillno, rowIndex, asstBillno));
                            }
                            // 克隆该预收单分录的结算信息
                            BillSettleVO tempVO =
                                entryIdVOMap.get(asstEntryId).get(0);// 如果同一预收款分录存在多个同样的结算信息本处获取其一即可
                            // The clone keeps the source row's data but replaces its amount with
                            // y_settleamt; billId ties the line to this audited bill.
                            BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                            newVO.setEntryUnSettleAmt(settleAmt);

                            Map<String, Object> resultExtMap = new HashMap<>(1);
                            resultExtMap.put("billId", id);
                            // 获取维度字段扩展字段值
                            resultExtMap.putAll(tempVO.getExtFields());
                            newVO.setExtFields(resultExtMap);
                            asstListVO.add(newVO);

                            rowIndex++;
                            // Both the row balance and the org balance are reduced, so later
                            // preentry rows and bills see only what is left. For example, with a
                            // source row of 500 and two bills each taking 300, the first leaves
                            // 200 and the second fails with FinArBillAuditOp_4. An org with no
                            // balance in the source (the named row is another org's) keeps none.
                            canSettleAmt = canSettleAmt.subtract(settleAmt);
                            asstUnsettleAmtMap.get(asstId).put(asstEntryId, canSettleAmt);
                            Map<Long, BigDecimal> orgIdAmtMap = asstOrgAmtMap.get(asstId);
                            BigDecimal billCanSettleAmt = orgIdAmtMap.get(orgId);
                            if (billCanSettleAmt != null) {
                                orgIdAmtMap.put(orgId, billCanSettleAmt.subtract(settleAmt));
                            }
                            asstOrgAmtMap.put(asstId, orgIdAmtMap);
                        }
                    } else {
                        for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                            long asstId = row.getLong("y_billid");
                            String asstBillno = row.getString("y_billno");
                            BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                            // 跳过结算金额为0的预收款单
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            Map<Long, BigDecimal> entryIdAmtMap = asstUnsettleAmtMap.get(asstId);
                            Map<Long, BigDecimal> orgIdAmtMap = asstOrgAmtMap.get(asstId);
                            // 当前组织是否有对应金额
                            BigDecimal canSettleAmt = orgIdAmtMap.get(orgId);
                            // 金额不足抛异常（本组织无可结算金额时同样视为不足）
                            if (canSettleAmt == null || canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                                throw new KDBizException(String.format(
                                    ResManager.loadKDString("财务应收单“%1$s”第%2$s行关联的预收款单“%3$s”未结算金额不足，请修改。",
                                        "FinArBillAuditOp_4", "fi-ar-opplugin", new Object[0]),
                                    mainBillno, rowIndex, asstBillno));
                            }
                            // 金额足够，遍历分录取值
                            for (Map.Entry<Long, BigDecimal> entryIdAmt : entryIdAmtMap.entrySet()) {
                                // 已经取完就不需要再遍历
                                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                                // Rows are visited in the source's row order, as kept by the
                                // LinkedHashMap. Rows of another org or with nothing left are
                                // skipped, and the loop stops once settleAmt reaches zero.
                                long entryId = entryIdAmt.getKey();
                                BillSettleVO tempVO = entryIdVOMap.get(entryId).get(0);// 如果同一预收款分录存在多个同样的结算信息本处获取其一即可
                                long entryOrgId = tempVO.getOrgId();
                                // 是否为当前组织的预收单分录信息
                                if (entryOrgId != orgId) {
                                    continue;
                                }
                                // 是否有剩余可结算金额
                                BigDecimal entryCanSettleAmt = entryIdAmt.getValue();// 部分取完的情况存在
                                if (entryCanSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                    continue;
                                }

                                // Example: with settleAmt 300 and rows holding 100 and 500, the
                                // first row yields a line of 100 and drops to 0 while settleAmt
                                // becomes 200; the second row yields a line of 200 and keeps 300.
                                if (settleAmt.abs().compareTo(entryCanSettleAmt.abs()) <= 0) {
                                    // 当前分录剩余金额够本次结算金额，直接取值
                                    // 并扣减对应的预收单分录可结算金额以及对应组织的剩余可结算金额

                                    BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                                    newVO.setEntryUnSettleAmt(settleAmt);

                                    Map<String, Object> resultExtMap = new HashMap<>(1);
                                    resultExtMap.put("billId", id);
                                    // 获取维度字段扩展字段值
                                    resultExtMap.putAll(tempVO.getExtFields());
                                    newVO.setExtFields(resultExtMap);
                                    asstListVO.add(newVO);

                                    rowIndex++;
                                    // (orgId) 剩余 canSettleAmt - 本行整行结算金额 y_settleamt
                                    orgIdAmtMap.put(orgId, canSettleAmt.subtract(row.getBigDecimal("y_settleamt")));
                                    // 对应的分录也要同步修改
                                    entryCanSettleAmt = entryCanSettleAmt.subtract(settleAmt);
                                    // 需要修改为0
                                    settleAmt = BigDecimal.ZERO;
                                    entryIdAmt.setValue(entryCanSettleAmt);
                                } else {
                                    // 当前分录剩余金额不够本次结算金额，取完该分录后继续取下一分录
                                    // 组织可结算金额置0；结算金额减去取到的分录剩余可结算金额；分录可结算金额置0

                                    BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                                    newVO.setEntryUnSettleAmt(entryCanSettleAmt);

                                    Map<String, Object> resultExtMap = new HashMap<>(1);
                                    resultExtMap.put("billId", id);
                                    // 获取维度字段扩展字段值
                                    resultExtMap.putAll(tempVO.getExtFields());
                                    newVO.setExtFields(resultExtMap);
                                    asstListVO.add(newVO);

                                    rowIndex++;
                                    orgIdAmtMap.put(orgId, BigDecimal.ZERO);
                                    settleAmt = settleAmt.subtract(entryIdAmt.getValue());
                                    entryIdAmt.setValue(BigDecimal.ZERO);
                                }

                            }
                            asstOrgAmtMap.put(asstId, orgIdAmtMap);
                        }
                    }

                }
                // Only orgs that produced lines settle. The audited bills are reloaded, and each
                // detail and plan row's settled and unsettled amounts are set to its locked and
                // unlocked amounts before the main VOs are built from them.
                if (!ObjectUtils.isEmpty(asstListVO)) {
                    Set<Long> mainBillIds =
                        entry.getValue().stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                    DynamicObject[] mainArr = allDimIds.isEmpty()
                        ? FinArBillHandleHelper.load(new QFilter[] {new QFilter("id", "in", mainBillIds)})
                        : FinArBillHandleHelper.load(new QFilter[] {new QFilter("id", "in", mainBillIds)}, allDimIds);
                    for (DynamicObject obj : mainArr) {
                        DynamicObjectCollection detailEntry = obj.getDynamicObjectCollection("entry");
                        for (DynamicObject row : detailEntry) {
                            row.set("e_settledamt", row.get("e_lockedamt"));
                            row.set("e_unsettleamt", row.get("e_unlockamt"));
                        }
                        DynamicObjectCollection planEntry = obj.getDynamicObjectCollection("planentity");
                        for (DynamicObject row : planEntry) {
                            row.set("plansettledamt", row.get("planlockedamt"));
                            row.set("unplansettleamt", row.get("unplanlockamt"));
                        }
                    }
                    // Each main VO gets billId set to its own ID, the same key the source lines
                    // carry.
                    List<BillSettleVO> mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
                    for (BillSettleVO settleVO : mainListVO) {
                        Map<String, Object> extFields = settleVO.getExtFields();
                        extFields.put("billId", settleVO.getId());
                        settleVO.setExtFields(extFields);
                    }
                    // 填充主单维度值到VO的extFields
                    if (!allDimIds.isEmpty()) {
                        CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainListVO, mainArr,
                            "ar_finarbill", settleEntry, dimMappingCache);
                    }
                    // Settlement runs with the automatic settle type.
                    ArReceiveSettleService service = new ArReceiveSettleService();
                    service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.AUTO.getValue());
                }

            }
        }
    }

    /**
     * 收款单加锁、结算前校验
     * 
     * @param recIds
     * @param asstUnsettleAmtMap
     * @param asstOrgAmtMap
     * @param settleByPreEntryBillList
     * @return
     */
    private DynamicObject[] recValidateBeforeSettle(Set<Long> recIds, Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap,
                                                    Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap,
                                                    List<DynamicObject> settleByPreEntryBillList) {
        // Returns null when there are no IDs. Otherwise it locks the collection bills and checks
        // them for unfinished transactions before loading them, then records each qualifying row's
        // unsettled amount and a total per e_settleorg. A row qualifies only if its receiving type
        // is set and marked ispartreceivable, its biztype is "101", and its unsettled amount is
        // non-zero.
        if (ObjectUtils.isEmpty(recIds)) {
            return null;
        }
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(recIds, "cas_recbill", true);
        // 判断结算的收款单是否存在未处理完成的事务
        TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(recIds.stream().map(String::valueOf).collect(Collectors.toList()));

        DynamicObject[] assts = RecBillHandlerHelper.loadRec(new QFilter[] {new QFilter("id", "in", recIds)});
        Set<Long> asstIds = new HashSet<>(recIds.size());
        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            for (DynamicObject row : entry) {
                DynamicObject receivingType = row.getDynamicObject("e_receivingtype");
                long entryOrgId = row.getLong("e_settleorg.id");
                if (ObjectUtils.isEmpty(receivingType) || !receivingType.getBoolean("ispartreceivable")
                        || !"101".equals(receivingType.getString("biztype"))) {
                    continue;
                }
                long entryId = row.getLong("id");
                BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                entryIdAmtMap.put(entryId, unSettleAmt);
                // 记录组织金额
                BigDecimal orgUnSettleAmt = orgUnSettleAmtMap.get(entryOrgId);
                if (orgUnSettleAmt == null) {
                    orgUnSettleAmt = BigDecimal.ZERO;
                }
                orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
                orgUnSettleAmtMap.put(entryOrgId, orgUnSettleAmt);
            }
            // Every loaded bill gets map entries even when no row qualifies, so an empty map
            // rather than a missing one marks a bill with nothing to settle.
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            asstIds.add(id);
        }
        // 预收单数量小于预收票据
        if (ObjectUtils.isEmpty(assts) || recIds.size() != assts.length) {
            // 是否是没有可结算的预收单
            for (DynamicObject finBill : settleByPreEntryBillList) {
                // Runs only when some IDs did not load. Any preentry row of type cas_recbill that
                // names a missing bill fails the audit with FinArBillAuditOp_0.
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "cas_recbill".equals(preBillType)) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("财务应收单%1$s没有可参与结算的预收款单%2$s，请检查。",
                                "FinArBillAuditOp_0", "fi-ar-opplugin", new Object[0]),
                            finBill.getString("billno"), row.getString("y_billno")));
                    }
                }
            }
        }
        return assts;
    }

    /**
     * 预收单加锁、结算前校验
     * 
     * @param receivedIds
     * @param asstUnsettleAmtMap
     * @param asstOrgAmtMap
     * @param settleByPreEntryBillList
     * @return
     */
    private DynamicObject[] receivedValidateBeforeSettle(Set<Long> receivedIds,
                                                         Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap,
                                                         Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap,
                                                         List<DynamicObject> settleByPreEntryBillList) {
        // Follows the same pattern as the collection-bill validator, with three differences: every
        // row with a non-zero unsettled amount qualifies, the whole bill's total is stored under
        // the header org rather than per row, and no unfinished-transaction check is made.
        if (ObjectUtils.isEmpty(receivedIds)) {
            return null;
        }
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(receivedIds, "ar_receivedbill", true);
        DynamicObject[] assts = RecBillHandlerHelper.loadReced(new QFilter[] {new QFilter("id", "in", receivedIds)});
        Set<Long> asstIds = new HashSet<>(receivedIds.size());
        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            // 对于预收单组织金额
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            BigDecimal orgUnSettleAmt = BigDecimal.ZERO;
            for (DynamicObject row : entry) {
                long entryId = row.getLong("id");
                BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                entryIdAmtMap.put(entryId, unSettleAmt);
                orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
            }
            orgUnSettleAmtMap.put(asst.getLong("org.id"), orgUnSettleAmt);
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            asstIds.add(id);
        }

        // 预收单数量小于预收票据
        if (ObjectUtils.isEmpty(assts) || receivedIds.size() != assts.length) {
            // 是否是没有可结算的预收单
            for (DynamicObject finBill : settleByPreEntryBillList) {
                // Missing pre-receipt bills fail the audit in the same way, for preentry rows of
                // type ar_receivedbill.
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "ar_receivedbill".equals(preBillType)) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("财务应收单%1$s没有可参与结算的预收款单%2$s，请检查。",
                                "FinArBillAuditOp_0", "fi-ar-opplugin", new Object[0]),
                            finBill.getString("billno"), row.getString("y_billno")));
                    }
                }
            }
        }
        return assts;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the fields the audit steps read from the passed entities, so the operation loads
        // them onto the data entities it hands to the hooks above.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Collected in a set, so names that appear more than once, here or in the helper
        // selectors, are added from this method only once.
        Set<String> lst = new HashSet<>(50);
        lst.add("org");
        lst.add("billno");
        lst.add("bizdate");
        lst.add("duedate");
        lst.add("asstacttype");
        lst.add("asstact");
        lst.add("billtype");
        lst.add("amount");
        lst.add("recamount");
        lst.add("currency");
        lst.add("quotation");
        lst.add("exchangerate");
        lst.add("settlestatus");
        // 单据体
        lst.add("e_amount");
        lst.add("e_localamt");
        lst.add("e_tax");
        lst.add("e_recamount");
        lst.add("e_reclocalamt");
        lst.add("e_material");
        lst.add("e_unsettleamt");
        lst.add("e_settledamt");
        lst.add("e_corebillno");
        lst.add("e_corebillentryseq");
        lst.add("groupnumber");
        lst.add("groupseq");
        lst.add("verifystatus");
        lst.add("e_expenseitem");
        lst.add("e_measureunit");
        lst.add("e_verifiedamt");
        lst.add("e_unverifyamt");
        lst.add("e_quantity");
        lst.add("e_verifiedqty");
        lst.add("e_unverifyqty");
        lst.add("e_ispresent");
        lst.add("e_baseunit");
        lst.add("e_baseunitqty");
        lst.add("e_unitcoefficient");
        // Some fields appear both bare and qualified by their entity; both forms are kept.
        lst.add("entry.e_srcid");
        lst.add("entry.e_srcentryid");
        lst.add("e_isallverify");
        lst.add("corebillid");
        lst.add("corebillentryid");
        lst.add("billsrctype");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("istransfer");
        lst.add("iswrittenoff");
        lst.add("e_srcentryid");
        lst.add("entry.e_unsettleamt");
        lst.add("isperiod");
        lst.add("basecurrency");
        lst.add("unsettleamount");
        lst.add("unsettlelocalamt");
        lst.add("planentity.planduedate");
        lst.add("planpricetax");
        lst.add("plansettledamt");
        lst.add("unplansettleamt");
        lst.add("payproperty");
        lst.add("payproperty.isbasedonamt");
        lst.add("bookdate");
        lst.add("e_conbillentity");
        lst.add("e_conbillid");
        lst.add("e_conbillentryid");
        lst.add("e_corebilltype");
        // The y_ fields feed the preentry settlement path, and y_billentryid chooses its per-row
        // mode.
        lst.add("y_billid");
        lst.add("y_billtype");
        lst.add("y_settleamt");
        lst.add("y_billno");
        lst.add("preentry.seq");
        lst.add("entry.seq");
        lst.add("e_srcid");
        lst.add("y_billentryid");
        lst.add("entry.linetype");
        // premiumamt and ispremium are read by premium push-down, by the premium settlement list,
        // and by the occupy and release steps.
        lst.add("premiumamt");
        lst.add("ispremium");
        lst.add("e_splitdimensionid");// 付款维度id
        lst.add("paycond");
        lst.add("settlementtype");
        lst.add("planentity.seq");
        // These plan row fields are used by zero-bill settlement and by the adjustment split and
        // cutting steps.
        lst.add("planentity.p_splitdimensionid");
        lst.add("planentity.planpricetaxloc");
        lst.add("planentity.unplansettlelocamt");
        lst.add("planentity.p_recrate");
        // 付款维度拆分所需的字段
        lst.addAll(PlanSplitSchemeServiceHelper.getPayDimensionNeedProperties(true));

        // The pay-dimension fields and the FinArBillHandleHelper selector are merged into the set
        // before it is appended to the framework's list.
        lst.addAll(FinArBillHandleHelper.getSelector());
        fieldKeys.addAll(lst);
    }

}
