/*
 * Fills in inventory costs on the revenue confirmation bills this operation runs on. Inside the
 * operation transaction it loads the cal_salwfrecord verify records tied to those bills and runs
 * their getinventorycost operation. It then reads back the cost for each bill entry and writes it
 * into the entries and the header total. Only bills whose stored amounts differ from the fetched
 * costs are saved. RevInventoryCostValidator is registered first, so it runs before the
 * transaction step.
 */
package kd.fi.ar.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.validator.RevInventoryCostValidator;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 收入确认单的取出库成本操作
 *
 */
public class ArRevInventoryCostAcquireOp extends AbstractOperationServicePlugIn {

    /**
     * Shared static logger, used for the verify record ids and the update counts.
     */
    protected static Log logger = LogFactory.getLog(ArRevInventoryCostAcquireOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded with the entities so the validator and setInventoryCost can
        // read and change them.
        List<String> selectors = new ArrayList<String>(10);
        selectors.add("isvoucher");
        selectors.add("verifystatus");
        selectors.add("e_inventorycost");
        selectors.add("inventorycost");
        selectors.add("hadwrittenoff");
        selectors.add("iswrittenoff");
        selectors.add("billtype");
        selectors.add("entry.e_shipmentinvoice");
        e.getFieldKeys().addAll(selectors);
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RevInventoryCostValidator());
        super.onAddValidators(e);
    }

    /**
     * The verify records must run getinventorycost first; the costs are read from them only after
     * that, using the record ids this step returns.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 当前实体中全部收入确认单的id
        List<Long> revcfmIds = Arrays.asList(e.getDataEntities()).stream().map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // 查询核销记录并执行取出库成本
        List<Long> verifyRecordIds = executeVerifyInventoryCostAcquire(revcfmIds);
        // 获取核销数据中收入确认的成本
        Map<Long, Map<Long,BigDecimal>> revcfmCostMap = VerifyServiceHelper.getRevcfmInventoryCost(verifyRecordIds);
        // 成本为空，立刻结束
        if (EmptyUtils.isEmpty(revcfmCostMap)) {
            // No verify record has any cost for these bills, so nothing is changed or saved.
            return;
        }
        // 转成map以KEY为id的形式
        Map<Long, DynamicObject> revcfmEntityMap = new HashMap<>(16);
        // Indexes the loaded entities by id so each cost map can be matched to its bill.
        for (DynamicObject entity : e.getDataEntities()) {
            revcfmEntityMap.put(entity.getLong("id"), entity);
        }
        // 更新表头和分录中的出库成本
        List<DynamicObject> updateEntities = new ArrayList<>(revcfmIds.size());
        for (Long id : revcfmIds) {
            Map<Long, BigDecimal> rowCost = revcfmCostMap.get(id);
            // 该收入确认单没有出库成本
            if (EmptyUtils.isEmpty(rowCost)) {
                // A bill with no entry costs keeps its current header and entry amounts.
                continue;
            }
            DynamicObject entity = revcfmEntityMap.get(id);
            // Only bills whose amounts actually changed are collected, which keeps the save as
            // small as possible.
            boolean isChange = setInventoryCost(rowCost, entity);
            if (isChange) {
                updateEntities.add(entity);
            }
        }
        logger.info("ArRevInventoryCostAcquireOp : revcfmIds.size() = " + revcfmIds.size()
                + ", updateEntities.size() = " + updateEntities.size());
        if (updateEntities.size() > 0) {
            SaveServiceHelper.save(updateEntities.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies each entry's cost from rowCost, keyed by entry id, and sets the header to the sum of
     * those costs. It returns true if any value changed. Example: entries 1 and 2 with rowCost {1:
     * 10} and a header of 5. Entry 1 is set to 10, entry 2 is skipped, and the header becomes 10.
     * Entry 2's own stored cost is not added to the total.
     */
    private boolean setInventoryCost(Map<Long, BigDecimal> rowCost, DynamicObject dynamicObject) {
        boolean isChange = false;
        DynamicObjectCollection rowEntityList = dynamicObject.getDynamicObjectCollection("entry");
        // 分录累计成本汇总后和表头做比较，如果不等就更新
        BigDecimal totalInventoryCost = BigDecimal.ZERO;
        for (DynamicObject rowEntity : rowEntityList) {
            long entryId = rowEntity.getLong("id");
            BigDecimal inventoryCost = rowCost.get(entryId);
            // Entries with no fetched cost are neither updated nor counted in the header total.
            if (inventoryCost == null) {
                continue;
            }
            BigDecimal entryInventoryCost = rowEntity.getBigDecimal("e_inventorycost");
            // compareTo ignores scale, so 10.0 and 10.00 count as equal and do not mark a change;
            // a null stored value always does.
            if (null == entryInventoryCost || entryInventoryCost.compareTo(inventoryCost) != 0) {
                rowEntity.set("e_inventorycost", inventoryCost);
                isChange = true;
            }
            totalInventoryCost = totalInventoryCost.add(inventoryCost);
        }
        BigDecimal headInventoryCost = dynamicObject.getBigDecimal("inventorycost");
        // The header is compared with the recomputed sum, not with its old value plus a delta.
        if (null == headInventoryCost || headInventoryCost.compareTo(totalInventoryCost) != 0) {
            dynamicObject.set("inventorycost", totalInventoryCost);
            isChange = true;
        }
        return isChange;
    }

    /**
     * Finds the verify records whose entries point at these revenue confirmation bills and runs
     * getinventorycost on them. It returns their ids for the later cost lookup.
     */
    private List<Long> executeVerifyInventoryCostAcquire(List<Long> revcfmIds) {
        QFilter filter = new QFilter("entry.e_billid", "in", revcfmIds);
        filter.and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));
        // The helper's filter is combined with the bill id and bill type filters by AND, so a
        // record must match all of them.
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revcfmIds.toArray(), true);
        filter.and(commonFilter);
        DynamicObject[] dataList = BusinessDataServiceHelper.load("cal_salwfrecord", "id", new QFilter[]{filter});
        List<Long> verifyRecordIds = Arrays.asList(dataList).stream().map(entity->entity.getLong("id")).collect(Collectors.toList());
        logger.info("ArRevInventoryCostAcquireOp verifyRecordIds::" + JSON.toJSONString(verifyRecordIds));
        // The result of this operation is not checked; the ids are returned either way.
        OperationServiceHelper.executeOperate("getinventorycost", "cal_salwfrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        return verifyRecordIds;
    }
}
