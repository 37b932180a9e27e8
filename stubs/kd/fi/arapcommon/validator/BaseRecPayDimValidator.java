// Replacement for the AR/AP library's receipt/payment dimension validator base.
package kd.fi.arapcommon.validator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public abstract class BaseRecPayDimValidator extends AbstractValidator {
    /** The configuration of one source bill type. */
    public static class RecPayDimConfig {
        public String srcBillType;
        /** true: source rows are looked up by entry id; false: by bill id. */
        public boolean entryField;
        /** The source field that holds the dimension. */
        public String dimField;
    }

    protected Map<String, RecPayDimConfig> loadRecPayDimConfigs() {
        throw new UnsupportedOperationException("Submit checks: invoice submit and receipt-dimension consistency");
    }

    protected Map<Long, Long> querySrcEntryPayDimIds(String srcBillType, List<Long> srcEntryIds, List<Long> srcBillIds, String errMsg) {
        throw new UnsupportedOperationException("Submit checks: invoice submit and receipt-dimension consistency");
    }

    protected Map<Long, Long> batchQueryBillPayDimId(Map<String, Set<Long>> entityToBillIds, String dimField) {
        throw new UnsupportedOperationException("Submit checks: invoice submit and receipt-dimension consistency");
    }

    protected Map<String, LinkedHashSet<String>> getDimensionFields(String entity, long dimId) {
        throw new UnsupportedOperationException("Submit checks: invoice submit and receipt-dimension consistency");
    }

    protected boolean checkFieldsExistOnEntity(String entity, String entryKey, LinkedHashSet<String> fields,
            Map<String, String> fieldDescOut) {
        throw new UnsupportedOperationException("Submit checks: invoice submit and receipt-dimension consistency");
    }

    protected void batchLoadCoreEntryFieldValues(String entity, String entryKey, Set<Long> entryIds,
            LinkedHashSet<String> fields, Map<Long, Map<String, Object>> out) {
        throw new UnsupportedOperationException("Submit checks: invoice submit and receipt-dimension consistency");
    }

    protected String queryBillNo(String entity, long billId) {
        throw new UnsupportedOperationException("Submit checks: invoice submit and receipt-dimension consistency");
    }

    protected String findMismatchedDimensionField(DynamicObject arEntry, String[] arFields, String[] otherFields,
            Map<String, Object> otherValues, int count) {
        throw new UnsupportedOperationException("Submit checks: invoice submit and receipt-dimension consistency");
    }
}
