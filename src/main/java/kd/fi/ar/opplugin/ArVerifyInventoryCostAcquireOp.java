/*
 * Fills actual cost into verify records. For each record it works out a unit actual cost and an
 * inventory cost, rounds them to the base currency's precisions and writes them to the header and
 * to every entry. Only records whose values change are saved. Ordinary records are grouped by
 * billid and costed in one batch through VerifyServiceHelper. Kit-parent records with a write-off
 * type are matched to their kitchild rows in cal_salwfrecord by pid and a verifyseq+wfseq key, and
 * their cost comes from the cal getParentCost service, called in its own new transaction. Both
 * results merge into one map keyed by record id before fields are set.
 */
package kd.fi.ar.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.util.TxInvoker;
import kd.fi.ar.validator.VerifyInventoryCostValidator;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 核销单赋值核销成本 op 插件
 */
public class ArVerifyInventoryCostAcquireOp extends AbstractOperationServicePlugIn {
    protected static Log logger = LogFactory.getLog(ArVerifyInventoryCostAcquireOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // VerifyInventoryCostValidator is added ahead of whatever the base class adds.
        e.addValidator(new VerifyInventoryCostValidator());
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 核销记录单部分字段
        List<String> selectors = new ArrayList<>(10);
        // billid, billdate, writeofftypeid, producttype, pid, verifyseq and wfseq drive the
        // grouping. basecurrency supplies the rounding precisions, and the cost fields on header
        // and entry are compared and overwritten.
        selectors.add("verifybaseqty");
        selectors.add("org");
        selectors.add("e_qty");
        selectors.add("isvoucher");
        selectors.add("e_verifybaseqty");
        selectors.add("currency");
        selectors.add("basecurrency");
        selectors.add("inventorycost");
        selectors.add("e_inventorycost");
        selectors.add("entry");
        selectors.add("baseactualcost");
        selectors.add("e_baseactualcost");
        selectors.add("verifyrelation");
        selectors.add("e_iswrittenoff");
        selectors.add("e_hadwrittenoff");
        selectors.add("billid");
        selectors.add("writeofftypeid");
        selectors.add("producttype");
        selectors.add("pid");
        selectors.add("verifyseq");
        selectors.add("wfseq");
        selectors.add("billdate");

        e.getFieldKeys().addAll(selectors);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Maps each billid to the ids of its ordinary records, as input to the batch cost lookup.
        Map<Long, List<Long>> mainId2VrIdMap = new HashMap<>(16);

        // Maps each billid to its billdate; when one billid has several records, the last one read
        // wins.
        Map<Long, Date> mainBizDateMap = new HashMap<>(16);

        // 组合单父行信息
        Map<Long, Map<String, Long>> verifyRecordSeqMap = new HashMap<>(16);
        // Maps the first kit parent seen for a pid and key to the ids of later parents with the
        // same pid and key, so they can share its children.
        Map<Long, Set<Long>> sameKeyMap = new HashMap<>(16);

        for (DynamicObject data : dataEntities) {
            Long id = data.getLong("id");
            // A record counts as a kit parent only if writeofftypeid is set with a non-zero id,
            // the producttype property exists and its value is kitparent. Every other record takes
            // the batch path.
            DynamicObject wfType = data.getDynamicObject("writeofftypeid");
            if (wfType != null && wfType.getLong("id") != 0
                    && data.containsProperty("producttype")
                    && "kitparent".equals(data.getString("producttype"))) {
                Long pid = data.getLong("pid");
                Map<String, Long> seqMap = verifyRecordSeqMap.computeIfAbsent(pid, v -> new HashMap<>(2));
                Integer verifyseq = data.getInt("verifyseq");
                String wfseq = data.getString("wfseq");
                // The key is verifyseq and wfseq as text joined by "_"; for example, verifyseq 2 and
                // wfseq "1" give "2_1". Children are matched with a key built the same way.
                String key = verifyseq + "_" + wfseq;
                // The first parent for a pid and key becomes the representative. A second parent
                // with pid 10 and key "2_1" is added to sameKeyMap under the first one's id
                // instead.
                Long seqMapId = seqMap.get(key);
                // 记录相同父行信息
                if (seqMapId == null) {
                    seqMap.put(key, id);
                } else {
                    Set<Long> sameKeyIdSet = sameKeyMap.computeIfAbsent(seqMapId, v -> new HashSet<>(2));
                    sameKeyIdSet.add(id);
                    sameKeyMap.put(seqMapId, sameKeyIdSet);
                }
                verifyRecordSeqMap.put(pid, seqMap);
            } else {
                Long mainBillId = data.getLong("billid");
                mainBizDateMap.put(mainBillId, data.getDate("billdate"));

                // Ordinary records are grouped under their billid; for example, two records of
                // bill 100 give 100 -> [id1, id2].
                List<Long> verifyRds = mainId2VrIdMap.get(mainBillId);
                if (verifyRds == null) {
                    verifyRds = new ArrayList<>(16);
                    verifyRds.add(id);
                    mainId2VrIdMap.put(mainBillId, verifyRds);
                } else {
                    verifyRds.add(id);
                }
            }
        }

        // Maps a record id to a cost map whose baseUnitActualCost and actualCost are read below.
        // Batch and kit results are both merged into it.
        Map<Long, Map<String, BigDecimal>> verifyActualCostMap = new HashMap<>(16);

        // 获取旧数据
        if (mainId2VrIdMap.size() != 0) {
			// 按核销记录批量获取实际成本
            verifyActualCostMap.putAll(VerifyServiceHelper.getCostRecordActualCostByBatch(mainId2VrIdMap, mainBizDateMap));
            logger.info("ArVerifyInventoryCostAcquireOp old data, verifyActualCostMap:" + JSON.toJSONString(verifyActualCostMap));
        }

        // 获取组合单子行的成本数据
        if (!verifyRecordSeqMap.isEmpty()) {
            logger.info("ArVerifyInventoryCostAcquireOp verifyRecordSeqMap:" + JSON.toJSONString(verifyRecordSeqMap));
            // Fetches kitchild rows whose pid is any collected parent pid. producttype is filtered
            // in the query, while verifyseq and wfseq are matched in memory.
            DynamicObjectCollection childVerifyRecords =
                    QueryServiceHelper.query(
                            "cal_salwfrecord",
                            "id,pid,producttype,verifyseq,wfseq",
                            new QFilter[]{
                                    new QFilter("pid", "in", verifyRecordSeqMap.keySet()),
                                    new QFilter("producttype", "=", "kitchild")
                            });

            Map<Long, Set<Long>> parentAndChildIdMap = new HashMap<>(16);
            for (DynamicObject childVerifyRecord : childVerifyRecords) {
                Long pid = childVerifyRecord.getLong("pid");

                // A child whose pid or key has no recorded parent is skipped and adds nothing to
                // the request.
                Map<String, Long> seqMap = verifyRecordSeqMap.get(pid);
                Integer verifyseq = childVerifyRecord.getInt("verifyseq");
                String wfseq = childVerifyRecord.getString("wfseq");
                if (seqMap == null) {
                    continue;
                }
                Long parentId = seqMap.get(verifyseq + "_" + wfseq);
                if (parentId == null) {
                    continue;
                }
                // Each matched child id is added under the representative parent's id.
                Set<Long> children = parentAndChildIdMap.computeIfAbsent(parentId, v -> new HashSet<>(2));
                Long childId = childVerifyRecord.getLong("id");
                children.add(childId);
                parentAndChildIdMap.put(parentId, children);
            }

            // Every duplicate parent gets the representative's child set. If the representative
            // matched no child, the duplicate is put with a null value.
            if (!sameKeyMap.isEmpty()) {
                for (Map.Entry<Long, Set<Long>> entry : sameKeyMap.entrySet()) {
                    Long key = entry.getKey();
                    for (Long sameKeyId : entry.getValue()) {
                        parentAndChildIdMap.put(sameKeyId, parentAndChildIdMap.get(key));
                    }
                }
            }

            // The parent-cost call runs in a new transaction of its own. On any exception that
            // transaction is marked for rollback, the error is logged and the exception is
            // rethrown out of this method.
            final String txName = "CalWriteOffParentCostService";

            try (TXHandle tx = TxInvoker.requiresNew(txName)) {
                try {
                    logger.info(txName + " begin. Request param:" + JSON.toJSONString(parentAndChildIdMap));
                    // The result is cast to record ids mapped to cost maps and merged with putAll.
                    // For an id present in both sources, the kit result wins.
                    Map<Long, Map<String, BigDecimal>> invokeResult =
                            (Map<Long, Map<String, BigDecimal>>) DispatchServiceHelper.invokeBizService(
                                    "fi", "cal", "CalWriteOffParentCostService", "getParentCost", new Object[]{parentAndChildIdMap});
                    logger.info(txName + " end. Response msg:" + JSON.toJSONString(invokeResult));

                    verifyActualCostMap.putAll(invokeResult);
                } catch (Exception ex) {
                    tx.markRollback();
                    logger.error(txName + " invokeBizService ex.getMessage:" + ex.getMessage());
                    throw ex;
                }
            }
        }


        // When neither source returned any cost, no record is touched or saved.
        if (verifyActualCostMap.size() == 0) {
            return;
        }

        List<DynamicObject> updateEntities = new ArrayList<>(dataEntities.length);

        // Each record is looked up by its own id; records without a non-empty cost map keep their
        // current values.
        for (DynamicObject entity : dataEntities) {
            boolean isChange = false;
            boolean isEntryChange = false;
			// 核销记录单ID
            long verifyRecordId = entity.getLong("id");
            // 核销记录 MAP 对应的信息
            Map<String, BigDecimal> actualCost = verifyActualCostMap.get(verifyRecordId);
            if (EmptyUtils.isEmpty(actualCost)) {
                continue;
            }

            // The unit cost is rounded HALF_UP to basecurrency priceprecision, so 12.3456 at
            // precision 2 becomes 12.35. compareTo ignores scale, so a stored 12.350 equals it and
            // does not count as a change.
            int pricePrecition = getCurrencyPrecition(entity, true);
            BigDecimal baseUnitActualCost = actualCost.get("baseUnitActualCost").setScale(pricePrecition, RoundingMode.HALF_UP);
            BigDecimal baseactualcost = entity.getBigDecimal("baseactualcost");
            if (null == baseactualcost || baseactualcost.compareTo(baseUnitActualCost) != 0) {
                entity.set("baseactualcost", baseUnitActualCost);
                isChange = true;
            }

            // 主要币别对应的成本字段
            int amtPrecition = getCurrencyPrecition(entity, false);
            // The total cost uses amtprecision instead; for example, 1000.005 at precision 2
            // becomes 1000.01.
            BigDecimal mainInventoryCost = actualCost.get("actualCost").setScale(amtPrecition, RoundingMode.HALF_UP);
            BigDecimal inventorycost = entity.getBigDecimal("inventorycost");
            if (inventorycost == null || inventorycost.compareTo(mainInventoryCost) != 0) {
                entity.set("inventorycost", mainInventoryCost);
                isChange = true;
            }

            // Every entry receives the same header values, and the entry check runs even when the
            // header is unchanged.
            isEntryChange = setVerifyEntryInventoryCost(entity, baseUnitActualCost, mainInventoryCost);

            // Only records with a header or entry difference are saved, so a rerun with the same
            // costs writes nothing.
            if (isChange || isEntryChange) {
                updateEntities.add(entity);
            }
        }

        logger.info("ArVerifyInventoryCostAcquireOp dataEntities.length =" + dataEntities.length + ", updateEntities.size() = " + updateEntities.size());
        if (updateEntities.size() > 0) {
            SaveServiceHelper.save(updateEntities.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Both precisions come from basecurrency, not currency. basecurrency must be set, because it
     * is dereferenced directly.
     */
    private int getCurrencyPrecition(DynamicObject entity, boolean isPrice) {
        DynamicObject currency = entity.getDynamicObject("basecurrency");
        String precision = "amtprecision";
        if (isPrice) {
            precision = "priceprecision";
        }
        return currency.getInt(precision);
    }

    /**
     * 设置核销记录分录成本字段
     */
    private boolean setVerifyEntryInventoryCost(DynamicObject entity, BigDecimal baseUnitActualCost, BigDecimal mainInventoryCost) {
        // Returns true if any entry's e_baseactualcost or e_inventorycost differed from the new
        // value; an empty entry collection returns false.
        boolean isChanged = false;
        DynamicObjectCollection list = entity.getDynamicObjectCollection("entry");
        for (int i = 0; i < list.size(); i++) {
            DynamicObject entry = list.get(i);
            BigDecimal eBaseactualcost = entry.getBigDecimal("e_baseactualcost");
            if (eBaseactualcost == null || eBaseactualcost.compareTo(baseUnitActualCost) != 0) {
                entry.set("e_baseactualcost", baseUnitActualCost);
                isChanged = true;
            }

            BigDecimal eInventorycost = entry.getBigDecimal("e_inventorycost");
            if (eInventorycost == null || eInventorycost.compareTo(mainInventoryCost) != 0) {
                entry.set("e_inventorycost", mainInventoryCost);
                isChanged = true;
            }
        }
        return isChanged;
    }
}
