/*
 * Decides whether revenue confirmation bills may fetch cost. Unless the inventoryCostWeakCheck
 * setting is "true", it first queries sales verify records for the whole batch. It then gets
 * base-unit actual cost per verify record from VerifyServiceHelper and reduces each bill to none,
 * part or complete. Every bill then goes through write-off, voucher and verify-status checks.
 * Project-sale bills first classify their entry rows, which decides whether full verification is
 * required or the bill is rejected outright.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 确认单获取成本校验器
 */
public class RevInventoryCostValidator extends AbstractValidator {
    /**
     * Cost statuses produced by containsVerifyCost and read by validateSingleEntity. Only NONE and
     * PART lead to errors.
     */
    private static final String NONE = "none";
    private static final String PART = "part";
    private static final String COMPLETE = "complete";

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntityArr = this.dataEntities;
        // Ids of every bill in the batch, so the cost lookup runs once rather than once per bill.
        List<Long> revcfmIds = Arrays.asList(dataEntityArr).stream().map(ExtendedDataEntity::getDataEntity).
                map(entity -> entity.getLong("id")).collect(Collectors.toList());
        //如果造价弱校验开关开了，则不需要校验是否出库核算
        String inventoryCostWeakCheck = StdConfig.get("inventoryCostWeakCheck");
        // Stays empty when the weak check is on. validateSingleEntity then skips the cost checks,
        // so nothing is read from it.
        Map<Long, String> inventoryResult =  new HashMap<>(16);
        if(!"true".equals(inventoryCostWeakCheck)) {
            inventoryResult = revInventoryCostResult(revcfmIds);
        }


        for (ExtendedDataEntity dataEntity : dataEntityArr) {
            // Project-sale bills may have the full-verification rule relaxed; all other bills
            // always require it.
            if (isProjectSaleRevenue(dataEntity.getDataEntity())) {
                validateProjectSaleRevenue(dataEntity, inventoryCostWeakCheck, inventoryResult);
                continue;
            }
            validateSingleEntity(dataEntity, inventoryCostWeakCheck, inventoryResult, true);
        }
    }


    /**
     * Checks run in a fixed order, and the first failure adds one error and returns. The order is:
     * already written off, being a write-off bill, voucher generated, status unverify, then, when
     * requireFullVerify, any status other than verified. Only a bill passing all of these reaches
     * the cost checks. There, NONE or PART adds an error and COMPLETE passes. With
     * requireFullVerify false, a status that is neither unverify nor verified also goes on to the
     * cost checks.
     */
    private void validateSingleEntity(ExtendedDataEntity dataEntity, String inventoryCostWeakCheck,
                                      Map<Long, String> inventoryResult, boolean requireFullVerify) {
        DynamicObject entity = dataEntity.getDataEntity();
        boolean voucher = entity.getBoolean("isvoucher");
        boolean hadWrittenOff = entity.getBoolean("hadwrittenoff");
        boolean isWrittenOff = entity.getBoolean("iswrittenoff");
        String verifyStatus = entity.getString("verifystatus");
        long id = entity.getLong("id");
        if (hadWrittenOff) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("已冲销的收入确认单不允许获取成本。",
                            "RevInventoryCostValidator_4",
                            "fi-ar-opplugin", new Object[0]));
            return;
        }
        if (isWrittenOff) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("冲销的收入确认单不允许获取成本。",
                            "RevInventoryCostValidator_5",
                            "fi-ar-opplugin", new Object[0]));
            return;
        }
        if (voucher) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("已生成凭证的收入确认单无法获取成本。",
                            "RevInventoryCostValidator_0",
                            "fi-ar-opplugin", new Object[0]));
            return;
        }
        if ("unverify".equals(verifyStatus)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("不存在核销记录，无法获取成本。",
                            "RevInventoryCostValidator_1",
                            "fi-ar-opplugin", new Object[0]));
            return;
        }
        if (requireFullVerify && !"verified".equals(verifyStatus)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("收入确认单核销状态未完全核销，无法获取成本。",
                            "RevInventoryCostValidator_2",
                            "fi-ar-opplugin", new Object[0]));
            return;
        }
        if (!"true".equals(inventoryCostWeakCheck)) {
            // inventoryResult has an entry for every bill id of the batch. A bill with no matching
            // verify records therefore reads NONE here.
            if (NONE.equals(inventoryResult.get(id))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("请进行出库核算后再尝试获取成本。",
                                "RevInventoryCostValidator_3",
                                "fi-ar-opplugin", new Object[0]));
            }
            if (PART.equals(inventoryResult.get(id))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("核算成本记录核销拆单未完成，获取成本失败，请稍后重试。",
                                "RevInventoryCostValidator_6",
                                "fi-ar-opplugin", new Object[0]));
            }
        }
    }

    private void validateProjectSaleRevenue(ExtendedDataEntity dataEntity, String inventoryCostWeakCheck,
                                            Map<Long, String> inventoryResult) {
        ShipmentInvoiceCategory category = classifyShipmentInvoice(dataEntity.getDataEntity());
        // A bill with at least one "B" row and no "C" row is rejected here without any further
        // checks.
        if (category == ShipmentInvoiceCategory.ALL_INVOICE_ONLY) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("收入确认单未与销售出库单核销，获取成本失败。",
                            "RevInventoryCostValidator_7",
                            "fi-ar-opplugin", new Object[0]));
            return;
        }
        // Full verification is required only when no row is "B". MIXED bills accept a verify
        // status that is neither unverify nor verified.
        boolean requireFullVerify = category == ShipmentInvoiceCategory.ALL_SHIPMENT_AND_INVOICE;
        validateSingleEntity(dataEntity, inventoryCostWeakCheck, inventoryResult, requireFullVerify);
    }

    private boolean isProjectSaleRevenue(DynamicObject entity) {
        return BillTypeConsts.AR_REVCFM_PROJECT_ID.equals(entity.getLong("billtype.id"));
    }

    /**
     * Scans entry rows for e_shipmentinvoice values "B" and "C", ignoring other values, and
     * returns MIXED as soon as both have been seen. Otherwise any "B" gives ALL_INVOICE_ONLY.
     * Everything else, including no rows at all, gives ALL_SHIPMENT_AND_INVOICE. For example, rows
     * B, A give ALL_INVOICE_ONLY. Rows C, B give MIXED at the second row. Rows A, A give
     * ALL_SHIPMENT_AND_INVOICE.
     */
    private ShipmentInvoiceCategory classifyShipmentInvoice(DynamicObject entity) {
        DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
        boolean hasInvoiceOnly = false;
        boolean hasShipmentAndInvoice = false;
        for (DynamicObject row : entries) {
            String value = row.getString("e_shipmentinvoice");
            if ("B".equals(value)) {
                hasInvoiceOnly = true;
            } else if ("C".equals(value)) {
                hasShipmentAndInvoice = true;
            }
            if (hasInvoiceOnly && hasShipmentAndInvoice) {
                return ShipmentInvoiceCategory.MIXED;
            }
        }
        if (hasInvoiceOnly) {
            return ShipmentInvoiceCategory.ALL_INVOICE_ONLY;
        }
        return ShipmentInvoiceCategory.ALL_SHIPMENT_AND_INVOICE;
    }

    private enum ShipmentInvoiceCategory {
        ALL_INVOICE_ONLY,
        ALL_SHIPMENT_AND_INVOICE,
        MIXED
    }

    /**
     * Returns a status for every id in revcfmIds in three steps. It queries the matching verify
     * records, then groups them both by outbound bill and by revenue confirmation bill. Finally it
     * fetches the cost of each verify record in one batch call.
     */
    private Map<Long, String> revInventoryCostResult(List<Long> revcfmIds) {
        // 获取核销记录 (销售出库单->销售核销)
        QFilter filter = new QFilter("entry.e_billid", "in", revcfmIds);
        // Keeps only records whose lines point at ar_revcfmbill, whose bill type is im_saloutbill
        // and whose product type is not kitparent. The common verify-record filter from
        // ArApXDBHelper for these ids is added as well.
        filter.and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));
        filter.and(new QFilter("billtype", "=", "im_saloutbill"));
        filter.and(new QFilter("producttype", "!=", "kitparent"));
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill",revcfmIds.toArray(),true);
        filter.and(commonFilter);
        DynamicObjectCollection dataList = QueryServiceHelper.query("cal_salwfrecord",
                "id as verifyId,billdate,entry.e_billid as revcfmId,billid as mainBillId",
                new QFilter[]{filter});
        // 收入确认单和销售核算核销之间的关系
        Map<Long, Set<Long>> revcfmToVerifyMap = new HashMap<>(16);
        Map<Long, List<Long>> mainId2VrIdMap = new HashMap<>(16); // 销售核销根据出库单批量查询成本
        // Together with the map above, this grouping by outbound bill is the input of the batch
        // cost call.
        Map<Long, Date> mainBizDateMap = new HashMap<>(16); // 出库单的单据日期

        for (DynamicObject entity : dataList) {
            long verifyId = entity.getLong("verifyId");
            long revcfmId = entity.getLong("revcfmId");
            Long mainBillId = entity.getLong("mainBillId");
            // When several records share a mainBillId, the billdate of the last record read is
            // kept.
            mainBizDateMap.put(mainBillId, entity.getDate("billdate"));
            List<Long> verifyRds = mainId2VrIdMap.get(mainBillId);
            if (verifyRds == null) {
                verifyRds = new ArrayList<>(16);
                verifyRds.add(verifyId);
                mainId2VrIdMap.put(mainBillId, verifyRds);
            } else {
                verifyRds.add(verifyId);
            }
            // A set per revenue bill, so a verify id returned on several rows is counted once in
            // containsVerifyCost.
            Set<Long> verifyIdList = revcfmToVerifyMap.get(revcfmId);
            if (EmptyUtils.isEmpty(verifyIdList)) {
                verifyIdList = new HashSet<>(16);
            }
            verifyIdList.add(verifyId);
            revcfmToVerifyMap.put(revcfmId, verifyIdList);
        }
        // 获取销售核销单的成本
        Map<Long, BigDecimal> verifyBaseUnitCost = VerifyServiceHelper.
                getBaseUnitActualCostByBatch(mainId2VrIdMap, mainBizDateMap);
        Map<Long, String> costResult = new HashMap<>(16);
        // Iterates the requested ids rather than the query result, so bills with no verify records
        // still get an entry, which is NONE.
        for (Long revcfmId : revcfmIds) {
            Set<Long> verifyIds = revcfmToVerifyMap.get(revcfmId);
            String containsCost = containsVerifyCost(verifyIds, verifyBaseUnitCost);
            costResult.put(revcfmId, containsCost);
        }
        return costResult;
    }

    // none 表示销售核算记录对应的核销记录全部获取不到成本
    // part 表示销售核算记录对应的核销记录部分获取到成本
    // complete 表示销售核算记录对应的核销记录全部获取到成本
    private String containsVerifyCost(Set<Long> verifyIds, Map<Long, BigDecimal> verifyCostMap) {
        if (EmptyUtils.isEmpty(verifyIds)) {
            return NONE;
        }
        // A verify id counts as costed when the cost map holds a non-null value for it, zero
        // included. For example, verify ids {1,2,3} with costs found for 1 and 2 give PART. Costs
        // for all three give COMPLETE. No costs, or a null or empty set, give NONE.
        Set<Long> hadCost = new HashSet<>(16);
        for (Long verifyId : verifyIds) {
            BigDecimal inventoryCost = verifyCostMap.get(verifyId);
            if (inventoryCost != null) {
                hadCost.add(verifyId);
            }
        }
        if (hadCost.size() == 0) {
            return NONE;
        }
        if (hadCost.size() < verifyIds.size()) {
            return PART;
        }
        return COMPLETE;
    }
}
