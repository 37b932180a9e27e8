// Replacement for the AR/AP library's receipt/payment dimension helper.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * A bill's receipt dimension is its header `recdimension`. The dimension's own row in
 * ar_recpaydimension lists, in its `mapping` entry, the member fields of each entity: billentity,
 * entrykey, field and, for a financial bill's entry field, the planfield that holds the same
 * member on its plan rows.
 */
public class PayDimensionHelper {
    /** The field pairs of one dimension on one entity: detail (entry) field -> plan field, in order. */
    public static class DimFieldMappingResult {
        private String entity;
        private Long dimensionId;
        private LinkedHashMap<String, String> fieldMappings = new LinkedHashMap<>(4);

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public LinkedHashMap<String, String> getFieldMappings() {
            return fieldMappings;
        }

        public void setFieldMappings(LinkedHashMap<String, String> fieldMappings) {
            this.fieldMappings = fieldMappings;
        }
    }

    /** The id of the bill's receipt dimension; null when it has none. */
    public static Long getPayDimensionId(DynamicObject bill) {
        return bill.get("recdimension") == null ? null : bill.getLong("recdimension");
    }

    /**
     * For each dimension, the entry-to-plan field pairs mapped for the entity, in mapping row
     * order. A dimension that maps no such pair on the entity is left out.
     */
    public static Map<Long, DimFieldMappingResult> batchGetDimFieldMappings(String entity, Set<Long> dimIds) {
        Map<Long, DimFieldMappingResult> results = new HashMap<>(dimIds.size());
        DynamicObject[] dimensions = BusinessDataServiceHelper.load("ar_recpaydimension", "id,mapping",
                new QFilter[] {new QFilter("id", "in", dimIds)});
        for (DynamicObject dimension : dimensions) {
            LinkedHashMap<String, String> fieldMappings = new LinkedHashMap<>(4);
            for (DynamicObject mapping : dimension.getDynamicObjectCollection("mapping")) {
                String planField = mapping.getString("planfield");
                if (entity.equals(mapping.getString("billentity")) && StringUtils.isNotEmpty(planField)) {
                    fieldMappings.put(mapping.getString("field"), planField);
                }
            }
            if (!fieldMappings.isEmpty()) {
                DimFieldMappingResult result = new DimFieldMappingResult();
                result.setEntity(entity);
                result.setDimensionId(dimension.getLong("id"));
                result.setFieldMappings(fieldMappings);
                results.put(result.getDimensionId(), result);
            }
        }
        return results;
    }

    /** Entry field -> plan field, a copy in the mapping's order. */
    public static LinkedHashMap<String, String> buildDimensionMappings(DimFieldMappingResult mappingResult) {
        return new LinkedHashMap<>(mappingResult.getFieldMappings());
    }
}
