// Replacement for the AR/AP library's common settlement helper.
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper.DimFieldMappingResult;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * Settlement lines carry the members of the main bill's receipt dimension as ext fields, so that lines of
 * different entities can be compared: the i-th member field a dimension maps on an entity (ar_recpaydimension,
 * entry mapping: billentity, field, planfield) goes to the key "dim{dimension id}_{i}" on every entity.
 */
public class CommonSettleServiceHelper {
    private static final Log logger = LogFactory.getLog(CommonSettleServiceHelper.class);

    /** Stands for the platform's distributed settlement lock: one operation runs at a time here, so it only logs. */
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String entity, boolean isAsst) {
        logger.info("settle lock on {} {} (counterpart: {})", entity, billIds, isAsst);
    }

    /** Bill id -> the id of its receipt dimension (recdimension), for the bills that have one. */
    public static Map<Long, Long> queryAllDimensionIds(String entity, Set<Long> billIds) {
        Map<Long, Long> result = new HashMap<>(billIds.size());
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,recdimension",
                new QFilter[] {new QFilter("id", "in", billIds)})) {
            if (row.getLong("recdimension") != 0L) {
                result.put(row.getLong("id"), row.getLong("recdimension"));
            }
        }
        return result;
    }

    /** Fills the lines of asstEntity with the members of every dimension of dimIds that the entity maps. */
    public static void fillAsstDimensionValuesForAllDims(List<BillSettleVO> vos, DynamicObject[] asstBills, String asstEntity,
            String entryKey, Collection<Long> dimIds, Map<String, Map<Long, DimFieldMappingResult>> dimMappingCache) {
        Map<Long, DimFieldMappingResult> mappings = mappings(asstEntity, dimIds, dimMappingCache);
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject bill : asstBills) {
            bill.getDynamicObjectCollection(entryKey).forEach(row -> rows.put(row.getLong("id"), row));
        }
        for (BillSettleVO vo : vos) {
            DynamicObject row = rows.get(vo.getEntryId());
            if (!asstEntity.equals(vo.getBillType()) || row == null) {
                continue;
            }
            for (Long dimId : dimIds) {
                DimFieldMappingResult mapping = mappings.get(dimId);
                if (mapping != null) {
                    putMembers(vo, dimId, row, mapping.getFieldMappings().keySet());
                }
            }
        }
    }

    /** Fills each main line with the members of its own bill's dimension: from the detail row, or the plan row for settleEntry 2. */
    public static void fillMainDimensionValuesPerBill(List<BillSettleVO> vos, DynamicObject[] mainBills, String entity,
            int settleEntry, Map<String, Map<Long, DimFieldMappingResult>> dimMappingCache) {
        Map<Long, DynamicObject> bills = new HashMap<>(mainBills.length);
        Map<Long, Long> billDims = new HashMap<>(mainBills.length);
        for (DynamicObject bill : mainBills) {
            bills.put(bill.getLong("id"), bill);
            Long dimId = PayDimensionHelper.getPayDimensionId(bill);
            if (dimId != null && dimId != 0L) {
                billDims.put(bill.getLong("id"), dimId);
            }
        }
        Map<Long, DimFieldMappingResult> mappings = mappings(entity, billDims.values(), dimMappingCache);
        boolean byPlan = settleEntry == 2;
        for (BillSettleVO vo : vos) {
            Long dimId = billDims.get(vo.getId());
            DimFieldMappingResult mapping = dimId == null ? null : mappings.get(dimId);
            if (mapping == null) {
                continue;
            }
            bills.get(vo.getId()).getDynamicObjectCollection(byPlan ? "planentity" : "entry").stream()
                    .filter(row -> row.getLong("id") == vo.getEntryId()).findFirst()
                    .ifPresent(row -> putMembers(vo, dimId, row, byPlan ? mapping.getFieldMappings().values()
                            : mapping.getFieldMappings().keySet()));
        }
    }

    /** A settlement line of one row of a bill. */
    static BillSettleVO newSettleVO(DynamicObject bill, DynamicObject row, long orgId, BigDecimal unsettled) {
        BillSettleVO vo = new BillSettleVO();
        vo.setId(bill.getLong("id"));
        vo.setBillType(bill.getDataEntityType().getName());
        vo.setBillNo(bill.getString("billno"));
        vo.setEntryId(row.getLong("id"));
        vo.setOrgId(orgId);
        vo.setEntryUnSettleAmt(unsettled);
        return vo;
    }

    private static void putMembers(BillSettleVO vo, long dimId, DynamicObject row, Collection<String> fields) {
        int index = 0;
        for (String field : fields) {
            if (StringUtils.isNotEmpty(field)) {
                vo.getExtFields().put("dim" + dimId + "_" + index, Values.plain(row.get(field)));
            }
            index++;
        }
    }

    /** The entity's member fields (entry field -> plan field, in mapping order) of each dimension, cached per entity. */
    private static Map<Long, DimFieldMappingResult> mappings(String entity, Collection<Long> dimIds,
            Map<String, Map<Long, DimFieldMappingResult>> dimMappingCache) {
        Map<Long, DimFieldMappingResult> cached = dimMappingCache.computeIfAbsent(entity, k -> new HashMap<>());
        for (DynamicObject dimension : BusinessDataServiceHelper.load("ar_recpaydimension", "id,mapping",
                new QFilter[] {new QFilter("id", "in", dimIds), new QFilter("id", "not in", cached.keySet())})) {
            LinkedHashMap<String, String> fields = new LinkedHashMap<>(4);
            for (DynamicObject mapping : dimension.getDynamicObjectCollection("mapping")) {
                if (entity.equals(mapping.getString("billentity")) && StringUtils.isNotEmpty(mapping.getString("field"))) {
                    fields.put(mapping.getString("field"), mapping.getString("planfield"));
                }
            }
            cached.computeIfAbsent(dimension.getLong("id"), k -> new DimFieldMappingResult()).setFieldMappings(fields);
        }
        return cached;
    }
}
