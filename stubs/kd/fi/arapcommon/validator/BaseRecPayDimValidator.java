// Replacement for the AR/AP library's receipt/payment dimension validator base.
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.host.Values;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Lookups shared by the receipt/payment dimension validators. The configuration lives in two entities:
 * ar_recpaydimconfig (one row per source bill type: srcbilltype, entryfield, dimfield) and the dimension
 * itself, ar_recpaydimension (id, name, entry mapping: billentity, entrykey, field, planfield).
 */
public abstract class BaseRecPayDimValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BaseRecPayDimValidator.class);
    private static final String ENTITY_CONFIG = "ar_recpaydimconfig";
    private static final String ENTITY_DIMENSION = "ar_recpaydimension";

    /** The configuration of one source bill type. */
    public static class RecPayDimConfig {
        public String srcBillType;
        /** true: source rows are looked up by entry id; false: by bill id. */
        public boolean entryField;
        /** The source field that holds the dimension: a header field, or "entrykey.field" for entry lookups. */
        public String dimField;
    }

    /** The configured source bill types, keyed by source bill entity. */
    protected Map<String, RecPayDimConfig> loadRecPayDimConfigs() {
        Map<String, RecPayDimConfig> configs = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY_CONFIG, "srcbilltype,entryfield,dimfield", null)) {
            RecPayDimConfig config = new RecPayDimConfig();
            config.srcBillType = row.getString("srcbilltype");
            config.entryField = row.getBoolean("entryfield");
            config.dimField = row.getString("dimfield");
            if (StringUtils.isNotEmpty(config.srcBillType)) {
                configs.put(config.srcBillType, config);
            }
        }
        return configs;
    }

    /**
     * Source id -> the dimension id read from the configured field: by entry id when the configuration says
     * so (its dimfield then names the entry), else by bill id. A configuration that cannot be queried throws
     * errMsg.
     */
    protected Map<Long, Long> querySrcEntryPayDimIds(String srcBillType, List<Long> srcEntryIds, List<Long> srcBillIds, String errMsg) {
        RecPayDimConfig config = loadRecPayDimConfigs().get(srcBillType);
        String dimField = config == null ? null : config.dimField;
        if (StringUtils.isEmpty(dimField)) {
            throw new KDBizException(errMsg);
        }
        String idField = "id";
        List<Long> ids = srcBillIds;
        if (config.entryField) {
            int dot = dimField.indexOf('.');
            if (dot <= 0) {
                throw new KDBizException(errMsg);
            }
            idField = dimField.substring(0, dot) + ".id";
            ids = srcEntryIds;
        }
        Map<Long, Long> result = new HashMap<>(ids.size());
        QFilter filter = new QFilter(idField, "in", ids);
        for (DynamicObject row : QueryServiceHelper.query(srcBillType, idField + " as srcid," + dimField + " as dimid", new QFilter[]{filter})) {
            result.put(row.getLong("srcid"), row.getLong("dimid"));
        }
        logger.info("源单[{}]的收付款维度: {}", srcBillType, result);
        return result;
    }

    /** Bill id -> the id held in the bill's header field dimField, over every entity given. */
    protected Map<Long, Long> batchQueryBillPayDimId(Map<String, Set<Long>> entityToBillIds, String dimField) {
        Map<Long, Long> result = new HashMap<>();
        for (Map.Entry<String, Set<Long>> e : entityToBillIds.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("id", "in", e.getValue());
            for (DynamicObject row : QueryServiceHelper.query(e.getKey(), "id," + dimField, new QFilter[]{filter})) {
                result.put(row.getLong("id"), row.getLong(dimField));
            }
        }
        return result;
    }

    /** Entry key -> the row fields the dimension maps on that entity, in configured order; null when none. */
    protected Map<String, LinkedHashSet<String>> getDimensionFields(String entity, long dimId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimId, ENTITY_DIMENSION);
        if (dimension == null) {
            return null;
        }
        Map<String, LinkedHashSet<String>> result = new LinkedHashMap<>();
        for (DynamicObject mapping : dimension.getDynamicObjectCollection("mapping")) {
            String field = mapping.getString("field");
            if (entity != null && entity.equals(mapping.getString("billentity")) && StringUtils.isNotEmpty(field)) {
                result.computeIfAbsent(mapping.getString("entrykey"), k -> new LinkedHashSet<>()).add(field);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** True when every field is carried by an entry row of a stored bill of that entity; captions go to fieldDescOut. */
    protected boolean checkFieldsExistOnEntity(String entity, String entryKey, LinkedHashSet<String> fields,
            Map<String, String> fieldDescOut) {
        Set<String> missing = new LinkedHashSet<>(fields);
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, entryKey, null)) {
            if (!(bill.get(entryKey) instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                missing.removeIf(row::containsProperty);
            }
            if (missing.isEmpty()) {
                break;
            }
        }
        for (String field : fields) {
            if (!missing.contains(field)) {
                fieldDescOut.put(field, field);
            }
        }
        if (!missing.isEmpty()) {
            logger.warn("实体[{}]分录[{}]上没有字段: {}", entity, entryKey, missing);
        }
        return missing.isEmpty();
    }

    /** Fills out[entry id] with field -> value of those entry rows; a reference is given as its id. */
    protected void batchLoadCoreEntryFieldValues(String entity, String entryKey, Set<Long> entryIds,
            LinkedHashSet<String> fields, Map<Long, Map<String, Object>> out) {
        StringBuilder select = new StringBuilder(entryKey).append(".id as entryid");
        for (String field : fields) {
            select.append(',').append(entryKey).append('.').append(field).append(" as ").append(field);
        }
        QFilter filter = new QFilter(entryKey + ".id", "in", entryIds);
        for (DynamicObject row : QueryServiceHelper.query(entity, select.toString(), new QFilter[]{filter})) {
            Map<String, Object> values = new HashMap<>(fields.size());
            for (String field : fields) {
                values.put(field, row.get(field));
            }
            out.put(row.getLong("entryid"), values);
        }
    }

    /** The bill number of that bill, or null when the entity or bill is unknown. */
    protected String queryBillNo(String entity, long billId) {
        if (StringUtils.isEmpty(entity) || billId == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "billno", new QFilter[]{new QFilter("id", "=", billId)});
        return row == null ? null : row.getString("billno");
    }

    /** The first of the first count receivable fields whose value differs from its paired field; null when all match. */
    protected String findMismatchedDimensionField(DynamicObject arEntry, String[] arFields, String[] otherFields,
            Map<String, Object> otherValues, int count) {
        for (int i = 0; i < count; i++) {
            // a reference compares by its id, and null equals 0
            if (!Values.same(arEntry.get(arFields[i]), otherValues.get(otherFields[i]))) {
                return arFields[i];
            }
        }
        return null;
    }
}
