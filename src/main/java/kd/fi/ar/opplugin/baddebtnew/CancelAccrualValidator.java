/*
 * Decides for each cancel-accrual record whether it may be cancelled, based on the accrual order
 * of its org. validate first gathers the org ids of all records. In one query each, it loads those
 * orgs' accrued (status "1") ar_baddebtaccrue rows sorted period desc and their ar_init rows,
 * keying both by org id. It then checks every record against these maps and against vouchered
 * preparation bills. The messages are reported as one error per record, headed by the org name and
 * period name.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 反提坏账准备单校验
 */
public class CancelAccrualValidator extends AbstractValidator {
    protected static final Log logger = LogFactory.getLog(CancelAccrualValidator.class);

    @Override
    public void validate() {
        // 获取待校验的单据数组
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Ids go into a set so each org is queried once, however many records share it.
        Set<Long> orgIds = new HashSet<>(2);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            if (!ObjectUtils.isEmpty(org)) {
                orgIds.add(org.getLong("id"));
            }
        }
        //根据组织ID集合查询对应期间数据
        DynamicObject[] lastPeriods = BusinessDataServiceHelper.load("ar_baddebtaccrue"
                , "org,period"
                , new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("accrualstatus", "=", "1")}
                , "period desc"
                , -1);
        //解析计提后的组织：最后计提的期期间
        Map<Long, List<DynamicObject>> lastPeriodMap = new HashMap<>(2);
        // Each list keeps the query order, so its first element is the org's most recently accrued
        // period. Orgs with no accrued row get no entry, which later makes hasData false.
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
        logger.info("last period map is :{}", lastPeriodMap);

        // 应收初始化数据
        DynamicObject[] initDatas = BusinessDataServiceHelper.load("ar_init"
                , getSelectors()
                , new QFilter[]{new QFilter("org", "in", orgIds)});
        // Collectors.toMap keys the rows by org id and throws IllegalStateException if two ar_init
        // rows share an org. An org with no row looks up as null.
        Map<Long, DynamicObject> initDataMap = Arrays.stream(initDatas).collect(Collectors.toMap(e -> e.getLong("org.id"), e -> e));

        //循环校验
        for (ExtendedDataEntity entity : dataEntities) {
            //存放错误信息
            List<String> errorMessageList = new ArrayList<>(8);
            //获取单据
            DynamicObject data = entity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            // Opening-period records carry no period, so id 0 and the localized opening label are
            // used in the bill filter and the message header.
            Long periodId = 0L;
            String periodName = ResManager.loadKDString("期初",
                    "CancelAccrualValidator_6",
                    "fi-ar-opplugin",
                    new Object[0]);
            DynamicObject period = data.getDynamicObject("period");
            if (period != null) {
                periodId = period.getLong("id");
                periodName = period.getString("name");
            }
            long orgId = org.getLong("id");
            boolean isPeriod = data.getBoolean("isperiod");
            QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter periodFilter = new QFilter("period", "=", periodId);
            //获取该单据对应的初始化信息
            DynamicObject initData = initDataMap.get(orgId);
            //获取该单据对应的计提信息
            List<DynamicObject> lastPeriod = lastPeriodMap.get(orgId);
            boolean hasData = !EmptyUtils.isEmpty(lastPeriod);
            //反计提校验
            if (isPeriod) {//期初： 存在其他期间已计提记录时，不能取消期初计提。
                // For an opening-period record, the check fails only when the org's latest accrued
                // row has a period, meaning a regular period is still accrued. An accrued opening
                // row alone has no period and passes.
                if (hasData && EmptyUtils.isNotEmpty(lastPeriod.get(0).getDynamicObject("period"))) {
                    errorMessageList.add(ResManager.loadKDString("存在其他期间已计提记录时，不能取消期初计提。",
                            "CancelAccrualValidator_5",
                            "fi-ar-opplugin",
                            new Object[0]));
                }
            } else {//期间
                //期间与当前期间的关系 -- 已结账期间下的坏账准备单不可取消。
                if (hasData) {
                    // PeriodHelper.before compares the record's period with the org's current
                    // period from ar_init. A period earlier than the current one counts as closed.
                    Boolean isBeforeCurrentPeriod = PeriodHelper.before(period, initData.getDynamicObject("curperiod"));//之前
                    if (isBeforeCurrentPeriod) {//在当前期间之前：已结账期间下的坏账准备单不可取消
                        errorMessageList.add(ResManager.loadKDString("已结账期间下的坏账准备单不可取消。",
                                "CancelAccrualValidator_0",
                                "fi-ar-opplugin",
                                new Object[0]));
                    }
                    // The record's period must be on or after the latest accrued period. With P1,
                    // P2 and P3 accrued, the head is P3: cancelling P3 passes, while cancelling P2
                    // fails with the back-to-front message.
                    if (!PeriodHelper.afterEquals(period, lastPeriod.get(0).getDynamicObject("period"))) {//不是最后计提期间：反计提要按期间从后往前依次取消
                        errorMessageList.add(ResManager.loadKDString("反计提要按期间从后往前依次取消。",
                                "CancelAccrualValidator_1",
                                "fi-ar-opplugin",
                                new Object[0]));
                    }
                }
            }
            //校验是否存在已生成凭证的坏账准备单
            QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
            // Looks for preparation bills of the same org and period that already have vouchers.
            // This runs for opening and regular records alike.
            boolean hasVoucherPrepareBill = QueryServiceHelper.exists("ar_baddebtpreparebill", new QFilter[]{orgFilter, periodFilter, isVoucherFilter});
            if (hasVoucherPrepareBill) {//存在凭证
                errorMessageList.add(ResManager.loadKDString("存在已生成凭证的坏账准备单，请删除后重试。",
                        "CancelAccrualValidator_2",
                        "fi-ar-opplugin",
                        new Object[0]));
            }
            String accrualstatus = data.getString("accrualstatus");
            // A not-accrued record drops every message gathered above and reports only that just
            // accrued data can be cancelled.
            if ("0".equals(accrualstatus)) {  //0：未计提
                errorMessageList.clear();
                errorMessageList.add(ResManager.loadKDString("已计提的数据才允许反计提。",
                        "CancelAccrualValidator_4",
                        "fi-ar-opplugin",
                        new Object[0]));
            }
            if (EmptyUtils.isNotEmpty(errorMessageList)) {
                StringBuilder errorInfo = new StringBuilder();
                // The header and all messages are joined into one string with no separator added.
                // A record failing both period checks therefore gets the header followed by both
                // texts back to back.
                errorInfo.append(String.format(ResManager.loadKDString("组织：%1$s，期间：%2$s。",
                        "CancelAccrualValidator_3",
                        "fi-ar-opplugin",
                        new Object[0]), org.getString("name"), periodName));
                for (String errorMessage : errorMessageList) {
                    errorInfo.append(errorMessage);
                }
                addErrorMessage(entity, errorInfo.toString());
            }
        }
    }

    /**
     * Fields loaded from ar_init. Only curperiod and org are read in validate.
     */
    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("isfinishinit");
        selectors.add("startperiod");
        selectors.add("curperiod");
        selectors.add("org");
        return String.join(",", selectors);
    }
}
