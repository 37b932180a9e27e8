// Replacement for the AR/AP library's receipt/payment dimension helper.
package kd.fi.arapcommon.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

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

    public static Long getPayDimensionId(DynamicObject bill) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static Map<Long, DimFieldMappingResult> batchGetDimFieldMappings(String entity, Set<Long> dimIds) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static LinkedHashMap<String, String> buildDimensionMappings(DimFieldMappingResult mappingResult) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
