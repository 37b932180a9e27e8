/*
 * Checks that a financial receivable bill's receipt dimension agrees with three things: the
 * upstream source rows, the sales order or sales contract core bills and contracts its rows point
 * to, and the dimension member values of those linked rows. validate walks every bill that has a
 * non-zero receipt dimension and runs three independent checks in a fixed order. Each check only
 * adds error messages to that bill and never stops the others. The member check first resolves and
 * verifies the receivable bill's own configured row fields, then hands them and their captions to
 * the core-bill and contract comparisons. Those comparisons batch-load the linked rows' values
 * before comparing row by row, using lookups inherited from BaseRecPayDimValidator.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BaseRecPayDimValidator;

/**
 * 财务应收单：收款维度一致性校验
 * 财务应收单：
 *  与来源单据分录相应的收款维度一致
 *  与核心单据（销售订单、销售合同）及合同相应的收款维度一致
 *  分录的维度成员字段值与核心单分录、合同分录对应的维度成员字段值一致
 */
public class FinArBillRecDimValidator extends BaseRecPayDimValidator {
    private static final Log logger = LogFactory.getLog(FinArBillRecDimValidator.class);
    private static final String ENTITY_FINARBILL = "ar_finarbill";
    private static final String ENTITY_SAL_ORDER = "sm_salorder";
    private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";
    /**
     * Only rows whose core bill type is one of these two entities take part in the core-bill
     * checks; rows with any other core type are ignored there.
     */
    private static final Set<String> CORE_BILL_TYPES = new HashSet<>(Arrays.asList(ENTITY_SAL_ORDER, ENTITY_SAL_CONTRACT));
    /**
     * The same field name is read from the receivable bill header and is passed to the batch
     * lookup to read the matching field on core bills and contracts.
     */
    private static final String FIELD_REC_DIMENSION = "recdimension";
    /**
     * Serves both as the receivable bill's row collection key and as the key under which
     * getDimensionFields returns its row fields, whereas core bills and contracts use "billentry".
     */
    private static final String FIELD_ENTRY = "entry";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // A null or empty batch returns without adding any message.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject bill = extData.getDataEntity();
            DynamicObject recDimension = bill.getDynamicObject(FIELD_REC_DIMENSION);
            // A bill with no receipt dimension, or one whose id is 0, skips all three rules, so it
            // can never fail this validator.
            if (recDimension == null || recDimension.getLong("id") == 0L) {
                continue;
            }
            long billRecDimId = recDimension.getLong("id");
            String sourceBillType = bill.getString("sourcebilltype");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(FIELD_ENTRY);

            // The three rules run in this order for every bill and each can add its own message,
            // so one bill may collect several errors in a single pass.
            checkSourceBillRecDim(extData, sourceBillType, billRecDimId, entries);
            checkCoreBillRecDim(extData, billRecDimId, entries);
            checkDimensionMembers(extData, recDimension, entries);
        }
    }

    /**
     * 规则1：检查单据各分录行的收款维度与上游单据分录的收款维度是否一致
     */
    private void checkSourceBillRecDim(ExtendedDataEntity extData, String sourceBillType, long billRecDimId, DynamicObjectCollection entries) {
        // 加载收付款维度配置
        Map<String, RecPayDimConfig> configs = loadRecPayDimConfigs();
        // The configuration map is requested again for every bill and keyed by the header's source
        // bill type; a type with no entry ends the rule with no message.
        RecPayDimConfig config = configs.get(sourceBillType);
        // 未配置收付款维度的单据类型，无需进行模型扩展规则的校验
        if (config == null) {
            return;
        }
        // Entry IDs go into a list that keeps duplicates, while bill IDs go into a set so each
        // source bill appears once in the query.
        List<Long> srcEntryIds = new ArrayList<>(); // 分录上源单分录ID集合
        Set<Long> srcBillIdSet  = new HashSet<>(); // 分录上源单据ID集合
        for (DynamicObject entry : entries) {
            String srcEntryIdStr = entry.getString("e_srcentryid");
            String srcBillIdStr = entry.getString("e_srcid");
            // Null or blank strings are skipped; if the entry ID on a row fails to parse, the bill
            // ID on that same row is not collected either, because both sit in one try block.
            try {
                if (srcEntryIdStr != null && !srcEntryIdStr.trim().isEmpty()) {
                    srcEntryIds.add(Long.parseLong(srcEntryIdStr));
                }
                if (srcBillIdStr != null && !srcBillIdStr.trim().isEmpty()) {
                    srcBillIdSet.add(Long.parseLong(srcBillIdStr));
                }
            } catch (NumberFormatException e) {
                logger.warn("解析来源单分录ID失败: {}", srcEntryIdStr);
            }
        }
        List<Long> srcBillIds = new ArrayList<>(srcBillIdSet);
        // entryField picks the lookup key: true queries by source entry IDs, false by source bill
        // IDs, and only the chosen collection must be non-empty.
        boolean useEntryIds = config.entryField;
        if (useEntryIds) {
            if (srcEntryIds.isEmpty()) {
                logger.info("分录上源单分录ID为空，跳过【来源单分录的收款维度一致性校验】");
                return;
            }
        } else {
            if (srcBillIds.isEmpty()) {
                logger.info("分录上源单ID为空，跳过【来源单分录的收款维度一致性校验】");
                return;
            }
        }

        // 执行查询语句，获取【来源单分录对应的收款维度】
        String errMsg = ResManager.loadKDString("开发平台-应收-扩展设置-收付款维度配置错误：源单类型[{0}]的配置错误，请检查！",
                "FinArBillRecDimValidator_1", "fi-ar-opplugin", sourceBillType);
        // The result maps each queried source ID to its receipt dimension ID; only the distinct
        // dimension values are used below.
        Map<Long, Long> srcId2RecDimId = querySrcEntryPayDimIds(sourceBillType, srcEntryIds, srcBillIds, errMsg);
        // 检查【来源单分录的收款维度】是否唯一
        Set<Long> srcRecDimIds = new HashSet<>(srcId2RecDimId.values());
        // Null and 0 are removed so sources without a dimension do not count; if nothing remains,
        // the rule passes silently.
        srcRecDimIds.remove(null);
        srcRecDimIds.remove(0L);
        if (srcRecDimIds.isEmpty()) {
            return;
        }
        // 返回与来源单据分录的收款维度不一致的提示
        String errMsgCheck = ResManager.loadKDString("明细分录行的来源单据分录【收款维度】不同，不允许保存/提交！",
                "FinArBillRecDimValidator_0", "fi-ar-opplugin");
        // For example, sources with dimensions {5, 7} always fail; a single source dimension 5
        // passes when the bill's dimension is 5 and fails when it is 6.
        if (srcRecDimIds.size() > 1) {
            addErrorMessage(extData, errMsgCheck);
        } else {
            long srcRecDimId = srcRecDimIds.iterator().next();
            if (srcRecDimId != billRecDimId) {
                addErrorMessage(extData, errMsgCheck);
            }
        }

    }

    /**
     * 规则2：校验当前单据各分录行的核心单收款维度是否保持一致-除了上游单，应收单上还有对应的核心单和合同，对应的收款维度也应该一致
     */
    private void checkCoreBillRecDim(ExtendedDataEntity extData, long billRecDimId, DynamicObjectCollection entries) {
        // 收集所有核心单单据ID（按核心单类型分组：销售订单、销售合同）
        Map<String, Set<Long>> coreTypeToIds = new HashMap<>(2);
        // Contract IDs are collected from any row with a non-zero e_conbillid, regardless of that
        // row's core bill type.
        Set<Long> conBillIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            String coreType = entry.getString("e_corebilltype");
            long coreBillId = entry.getLong("corebillid");
            if (CORE_BILL_TYPES.contains(coreType) && coreBillId != 0L) {
                coreTypeToIds.computeIfAbsent(coreType, k -> new HashSet<>()).add(coreBillId);
            }

            long conBillId = entry.getLong("e_conbillid");
            if (conBillId != 0L) {
                conBillIds.add(conBillId);
            }
        }
        // 单据ID批量转换为对应的收款维度-核心单&合同
        Map<Long, Long> coreBillId2RecDimId = batchQueryBillPayDimId(coreTypeToIds, FIELD_REC_DIMENSION);
        Map<Long, Long> conBillId2RecDimId = new HashMap<>();
        if (!conBillIds.isEmpty()) {
            Map<String, Set<Long>> conMap = new HashMap<>(1);
            conMap.put(ENTITY_SAL_CONTRACT, conBillIds);
            // The contract lookup always targets the sales contract entity, whatever entity the
            // row names in e_conbillentity.
            conBillId2RecDimId = batchQueryBillPayDimId(conMap, FIELD_REC_DIMENSION);
        }

        // 逐行校验核心单收款维度一致性
        for (DynamicObject entry : entries) {
            String coreType = entry.getString("e_corebilltype");
            long coreBillId = entry.getLong("corebillid");
            long conBillId = entry.getLong("e_conbillid");
            String coreBillNo = entry.getString("e_corebillno");
            if (CORE_BILL_TYPES.contains(coreType) && coreBillId != 0) {
                Long coreDimId = coreBillId2RecDimId.get(coreBillId);
                // A missing or zero core dimension is tolerated; only a different non-zero ID
                // fails. break ends the loop, so this rule adds at most one message per bill.
                if (coreDimId != null && coreDimId != 0L && coreDimId != billRecDimId) {
                    addErrorMessage(extData, buildCheck2Message(coreBillNo != null ? coreBillNo : "", null));
                    break;
                }
            }
            if (conBillId != 0) {
                Long conDimId = conBillId2RecDimId.get(conBillId);
                String conBillNo = entry.getString("e_conbillnumber");
                // The contract number is resolved before the dimension check, so a query may run
                // even for contracts that are then skipped as having no dimension.
                if (StringUtils.isEmpty(conBillNo)) {
                    conBillNo = queryBillNo(ENTITY_SAL_CONTRACT, conBillId);
                }
                if (conDimId == null || conDimId == 0L) {
                    continue;
                }
                if (conDimId != billRecDimId) {
                    addErrorMessage(extData, buildCheck2Message(null, conBillNo));
                    break;
                }
            }
        }
    }

    /**
     * A non-null coreBillNo selects the core-bill wording; otherwise the contract wording is built
     * from conBillNo.
     */
    private String buildCheck2Message(String coreBillNo, String conBillNo) {
        if (coreBillNo != null) {
            return ResManager.loadKDString("核心单{0}收款维度与本单不同，请检查！", "FinArBillRecDimValidator_2", "fi-ar-opplugin", coreBillNo);
        }
        return ResManager.loadKDString("合同{0}收款维度与本单不同，请检查！", "FinArBillRecDimValidator_3", "fi-ar-opplugin", conBillNo);
    }

    // 财务应收单缺失收付款维度成员映射
    private void finArBillMissDimMemberMapping(ExtendedDataEntity extData, DynamicObject recDimension) {
        // Used when the receivable bill has no row mapping for this dimension, and also when a
        // core bill or contract maps more fields than the receivable bill does.
        String recDimensionName = recDimension.getString("name");
        logger.warn("财务应收单缺失收付款维度[{}]的维度成员字段映射，请检查！", recDimensionName);
        addErrorMessage(extData, ResManager.loadKDString("财务应收单缺失收付款维度[{0}]的维度成员字段映射，请检查！","FinArBillRecDimValidator_4", "fi-ar-opplugin", recDimensionName));
    }

    // 检查单据分录的各维度成员字段值与核心单、合同一致
    private void checkDimensionMembers(ExtendedDataEntity extData, DynamicObject recDimension, DynamicObjectCollection entries) {
        long billRecDimId = recDimension.getLong("id");
        String recDimensionName = recDimension.getString("name");

        // 获取财务应收单分录的收款维度成员字段配置
        Map<String, LinkedHashSet<String>> arDimFields = getDimensionFields(ENTITY_FINARBILL, billRecDimId);
        // 未配置收款维度成员字段映射时提示错误
        if (arDimFields == null || arDimFields.isEmpty()) {
            finArBillMissDimMemberMapping(extData, recDimension);
            return;
        }
        LinkedHashSet<String> arEntryFields = arDimFields.get(FIELD_ENTRY);
        // 分录未配置收款维度成员字段映射时提示错误
        if (arEntryFields == null || arEntryFields.isEmpty()) {
            finArBillMissDimMemberMapping(extData, recDimension);
            return;
        }

        logger.info("收付款维度[{}]中财务应收单已配置的分录维度成员字段有: {}", recDimensionName, arEntryFields);
        // 校验应收单分录是否存在对应维度成员字段
        Map<String, String> arEntryFieldDesc = new HashMap<>(arEntryFields.size());
        // If any configured field is absent from the receivable bill's rows, neither the core nor
        // the contract comparison runs.
        if (!checkFieldsExistOnEntity(ENTITY_FINARBILL, FIELD_ENTRY, arEntryFields, arEntryFieldDesc)) {
            addErrorMessage(extData, ResManager.loadKDString("分录上缺少收付款维度[{0}]的维度成员字段，请检查！", "FinArBillRecDimValidator_6", "fi-ar-opplugin", recDimensionName));
            return;
        }

        // 校验核心单的维度成员字段值
        checkCoreDimensionMembers(extData, recDimension, entries, arEntryFields, arEntryFieldDesc);
        // 校验合同的维度成员字段值
        checkConDimensionMembers(extData, recDimension, entries, arEntryFields, arEntryFieldDesc);
    }

    // 核心单缺失收付款维度成员映射
    private void coreBillMissDimMemberMapping(ExtendedDataEntity extData, String coreType, DynamicObject recDimension) {
        String recDimensionName = recDimension.getString("name");
        logger.warn("核心单据[{}]缺失收付款维度[{}]的维度成员字段映射，请检查！", coreType, recDimensionName);
        addErrorMessage(extData, ResManager.loadKDString("核心单据缺失收付款维度[{0}]的维度成员字段映射，请检查！", "FinArBillRecDimValidator_5", "fi-ar-opplugin", recDimensionName));
    }

    // 检查核心单的收款维度配置
    private void checkCoreDimensionMembers(ExtendedDataEntity extData, DynamicObject recDimension, DynamicObjectCollection entries, LinkedHashSet<String> arEntryFields, Map<String, String> arEntryFieldDesc) {
        long billRecDimId = recDimension.getLong("id");
        String recDimensionName = recDimension.getString("name");
        // 按核心单类型收集核心单分录ID
        Map<String, Set<Long>> coreTypeToEntryIds = new HashMap<>(2);
        for (DynamicObject entry : entries) {
            String coreType = entry.getString("e_corebilltype");
            if (!CORE_BILL_TYPES.contains(coreType)) {
                continue;
            }
            long coreEntryId = entry.getLong("corebillentryid");
            if (coreEntryId != 0L) {
                coreTypeToEntryIds.computeIfAbsent(coreType, k -> new HashSet<>()).add(coreEntryId);
            }
        }
        if (coreTypeToEntryIds.isEmpty()) {
            return;
        }
        // Values from both core types share one map keyed by core entry ID; the row loop below
        // looks them up by ID alone.
        Map<Long, Map<String, Object>> coreEntryFieldValues = new HashMap<>(entries.size());
        Map<String, LinkedHashSet<String>> coreTypeToFields = new HashMap<>(coreTypeToEntryIds.size());
        Map<String, String> coreEntryFieldDesc = new HashMap<>(arEntryFields.size());
        for (Map.Entry<String, Set<Long>> e : coreTypeToEntryIds.entrySet()) {
            String coreType = e.getKey();
            Set<Long> coreEntryIds = e.getValue();
            if (coreEntryIds.isEmpty()) {
                continue;
            }
            // 获取核心单的收款维度成员字段配置
            Map<String, LinkedHashSet<String>> coreDimFields = getDimensionFields(coreType, billRecDimId);
            // 确认核心单的分录有配置收款维度成员字段映射，且存在相应的维度成员字段即有效
            if (coreDimFields == null || coreDimFields.isEmpty()) {
                coreBillMissDimMemberMapping(extData, coreType, recDimension);
                continue;
            }
            // Core bills keep their mapped row fields under "billentry", not under "entry".
            LinkedHashSet<String> coreEntryFieldSet = coreDimFields.get("billentry");
            logger.info("收付款维度[{}]中核心单[{}]已配置的分录维度成员字段有: {}", recDimensionName, coreType, coreEntryFieldSet);
            if (coreEntryFieldSet == null || coreEntryFieldSet.isEmpty()) {
                coreBillMissDimMemberMapping(extData, coreType, recDimension);
                continue;
            }
            // The field set is recorded before the size check, so a type that fails it stays in
            // this map but never gets values loaded; its rows are skipped later when no values are
            // found.
            coreTypeToFields.put(coreType, coreEntryFieldSet);

            // For example, if the receivable bill maps 3 fields and the core bill maps 2, the core
            // bill is reported as missing a mapping; with 2 against 3, the receivable bill is
            // reported instead.
            if (arEntryFields.size() != coreEntryFieldSet.size()) {
                if (arEntryFields.size() > coreEntryFieldSet.size()) {
                    coreBillMissDimMemberMapping(extData, coreType, recDimension);
                } else {
                    finArBillMissDimMemberMapping(extData, recDimension);
                }
                continue;
            }
            // A field missing on the core entity ends the whole core comparison, unlike the
            // mapping errors above, which move on to the next type; the contract comparison still
            // runs because it is called separately.
            if (!checkFieldsExistOnEntity(coreType, "billentry", coreEntryFieldSet, coreEntryFieldDesc)) {
                logger.warn("核心单[{}]分录上缺少收付款维度[{}]的维度成员字段{}，请检查！", coreType, recDimensionName, coreEntryFieldSet.toString());
                addErrorMessage(extData, ResManager.loadKDString("核心单分录上缺少收付款维度[{0}]的维度成员字段，请检查！", "FinArBillRecDimValidator_7", "fi-ar-opplugin", recDimensionName));
                return;
            }
            // 批量查询核心单分录的维度成员字段值，按实体分录ID建立映射
            batchLoadCoreEntryFieldValues(coreType, "billentry", coreEntryIds, coreEntryFieldSet, coreEntryFieldValues);
        }

        // Both name arrays come from insertion-ordered sets, so each keeps its configured order
        // when handed to the comparison.
        String[] fieldNames = arEntryFields.toArray(new String[0]);

        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String coreType = entry.getString("e_corebilltype");
            long coreEntryId = entry.getLong("corebillentryid");
            long coreBillId = entry.getLong("corebillid");
            // 核心单号为空时，根据核心单ID查询核心单号
            String coreBillNo = entry.getString("e_corebillno");
            if (StringUtils.isEmpty(coreBillNo)) {
                // The bill number is looked up before the row is checked for a supported type, so
                // this query can run for rows that are then skipped.
                coreBillNo = queryBillNo(coreType, coreBillId);
            }
            // The row number is 1-based for messages: the third row is reported as 3.
            int seq = i + 1;
            if (!CORE_BILL_TYPES.contains(coreType) || coreEntryId == 0L) {
                logger.warn("单据不支持核心单类型[{}]或核心单分录ID[{}]为空", coreType, coreEntryId);
                continue;
            }

            // 比对应收单分录与核心单分录的维度成员字段值
            Map<String, Object> coreFieldValues = coreEntryFieldValues.get(coreEntryId);
            // Values are absent when the row's type failed a configuration check or the loader
            // returned nothing for that entry ID.
            if (coreFieldValues == null) {
                logger.warn("单据核心单分录[{}]对应的维度成员字段值为空", coreEntryId);
                continue;
            }
            LinkedHashSet<String> coreFieldSet = coreTypeToFields.get(coreType);
            if (coreFieldSet == null) {
                continue;
            }
            String[] coreFieldNames = coreFieldSet.toArray(new String[0]);
            String coreEntrySeqStr = entry.getString("e_corebillentryseq");
            if (StringUtils.isEmpty(coreEntrySeqStr)) {
                coreEntrySeqStr = "";
            }
            // Returns the name of a receivable field whose value differs, or null when all match;
            // the count passed equals both array lengths, because unequal types never had values
            // loaded.
            String mismatchedField = findMismatchedDimensionField(entry, fieldNames, coreFieldNames, coreFieldValues, arEntryFields.size());

            if (mismatchedField != null) {
                // Only the first mismatching row is reported; break skips the rest of the rows.
                addErrorMessage(extData, ResManager.loadKDString("分录行{0}的维度成员[{1}]与核心单{2}对应分录行{3}不同，请检查！", "FinArBillRecDimValidator_8", "fi-ar-opplugin", seq, arEntryFieldDesc.get(mismatchedField), coreBillNo, coreEntrySeqStr));
                break;
            }
        }
    }

    // 合同缺失收付款维度成员映射
    private void conBillMissDimMemberMapping(ExtendedDataEntity extData, String conBillEntity, String recDimensionName) {
        // Takes the dimension name rather than the dimension object, so callers pass the name they
        // already read.
        logger.warn("合同实体[{}]缺失收付款维度[{}]的维度成员字段映射，请检查！", conBillEntity, recDimensionName);
        addErrorMessage(extData, ResManager.loadKDString("合同缺失收付款维度[{0}]的维度成员字段映射，请检查！", "FinArBillRecDimValidator_9", "fi-ar-opplugin", recDimensionName));
    }

    private void checkConDimensionMembers(ExtendedDataEntity extData, DynamicObject recDimension, DynamicObjectCollection entries, LinkedHashSet<String> arEntryFields, Map<String, String> arEntryFieldDesc) {
        long billRecDimId = recDimension.getLong("id");
        String recDimensionName = recDimension.getString("name");
        Map<String, Set<Long>> conTypeToEntryIds = new HashMap<>(2);
        for (DynamicObject entry : entries) {
            // The referenced entity's primary key, converted to text, is used as the contract
            // entity name; a missing or empty value falls back to the sales contract entity.
            DynamicObject conBillEntityObj = (DynamicObject) entry.get("e_conbillentity");
            String conBillEntity = conBillEntityObj != null ? conBillEntityObj.getPkValue().toString() : null;
            if (StringUtils.isEmpty(conBillEntity)) {
                conBillEntity = ENTITY_SAL_CONTRACT;
            }
            long conBillEntryId = entry.getLong("e_conbillentryid");
            if (conBillEntryId != 0L) {
                conTypeToEntryIds.computeIfAbsent(conBillEntity, k -> new HashSet<>()).add(conBillEntryId);
            }
        }
        if (conTypeToEntryIds.isEmpty()) {
            return;
        }
        // Contract values from every contract entity share one map keyed by contract entry ID.
        Map<Long, Map<String, Object>> conEntryFieldValues = new HashMap<>(entries.size());
        Map<String, LinkedHashSet<String>> conTypeToFields = new HashMap<>(conTypeToEntryIds.size());
        Map<String, String> conEntryFieldDesc = new HashMap<>(arEntryFields.size());
        for (Map.Entry<String, Set<Long>> e : conTypeToEntryIds.entrySet()) {
            String conBillEntity = e.getKey();
            Set<Long> conEntryIds = e.getValue();
            if (conEntryIds.isEmpty()) {
                continue;
            }
            // 获取合同的收款维度成员字段配置
            Map<String, LinkedHashSet<String>> conDimFields = getDimensionFields(conBillEntity, billRecDimId);
            // 确认合同的分录有配置收款维度成员字段映射，且存在相应的维度成员字段即有效
            if (conDimFields == null || conDimFields.isEmpty()) {
                conBillMissDimMemberMapping(extData, conBillEntity, recDimensionName);
                continue;
            }
            // Contracts, like core bills, keep their mapped row fields under "billentry".
            LinkedHashSet<String> conEntryFieldSet = conDimFields.get("billentry");
            if (conEntryFieldSet == null || conEntryFieldSet.isEmpty()) {
                conBillMissDimMemberMapping(extData, conBillEntity, recDimensionName);
                continue;
            }
            logger.info("收付款维度[{}]中合同[{}]已配置的分录维度成员字段有: {}", recDimensionName, conBillEntity, conEntryFieldSet);
            // As in the core path, the field set is stored before the size check; rows of a
            // contract entity that fails that check find no values and are skipped.
            conTypeToFields.put(conBillEntity, conEntryFieldSet);

            if (arEntryFields.size() != conEntryFieldSet.size()) {
                if (arEntryFields.size() > conEntryFieldSet.size()) {
                    conBillMissDimMemberMapping(extData, conBillEntity, recDimensionName);
                } else {
                    finArBillMissDimMemberMapping(extData, recDimension);
                }
                continue;
            }
            // A missing field on a contract entity ends the contract comparison at once, even if
            // other contract entities were not yet checked.
            if (!checkFieldsExistOnEntity(conBillEntity, "billentry", conEntryFieldSet, conEntryFieldDesc)) {
                logger.warn("合同[{}]分录上缺少收付款维度[{}]的维度成员字段{}，请检查！", conBillEntity, recDimensionName, conEntryFieldSet.toString());
                addErrorMessage(extData, ResManager.loadKDString("合同分录上缺少收付款维度[{0}]的维度成员字段，请检查！", "FinArBillRecDimValidator_10", "fi-ar-opplugin", recDimensionName));
                return;
            }
            // 批量查询合同分录的维度成员字段值，按实体分录ID建立映射
            batchLoadCoreEntryFieldValues(conBillEntity, "billentry", conEntryIds, conEntryFieldSet, conEntryFieldValues);
        }

        String[] fieldNames = arEntryFields.toArray(new String[0]);

        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            DynamicObject conBillEntityObj = (DynamicObject) entry.get("e_conbillentity");
            String conBillEntity = conBillEntityObj != null ? conBillEntityObj.getPkValue().toString() : null;
            long conBillEntryId = entry.getLong("e_conbillentryid");
            long conBillId = entry.getLong("e_conbillid");
            String conBillNo = entry.getString("e_conbillnumber");
            String conBillRowNum = entry.getString("e_conbillrownum");

            int seq = i + 1;
            // Unlike the core path, a row is skipped only when it has no contract entry ID; there
            // is no entity-type filter.
            if (conBillEntryId == 0L) {
                continue;
            }
            // The same fallback as in the grouping loop keeps this lookup key equal to the one
            // used when field sets were stored.
            if (StringUtils.isEmpty(conBillEntity)) {
                conBillEntity = ENTITY_SAL_CONTRACT;
            }

            // 比对应收单分录与合同分录的维度成员字段值
            Map<String, Object> conFieldValues = conEntryFieldValues.get(conBillEntryId);
            if (conFieldValues == null) {
                logger.warn("单据合同分录[{}]对应的维度成员字段值为空", conBillEntryId);
                continue;
            }
            LinkedHashSet<String> conFieldSet = conTypeToFields.get(conBillEntity);
            if (conFieldSet == null) {
                continue;
            }
            String[] conFieldNames = conFieldSet.toArray(new String[0]);

            if (StringUtils.isEmpty(conBillRowNum)) {
                conBillRowNum = "";
            }
            // Unlike the core path, the bill number is queried only after the row is known to have
            // loaded values and a field set.
            if (StringUtils.isEmpty(conBillNo)) {
                conBillNo = queryBillNo(conBillEntity, conBillId);
            }
            String mismatchedField = findMismatchedDimensionField(entry, fieldNames, conFieldNames, conFieldValues, arEntryFields.size());

            if (mismatchedField != null) {
                // The message names the row's 1-based position, the mismatched field's caption,
                // the contract number and the contract row number; break stops at the first
                // mismatch.
                addErrorMessage(extData, ResManager.loadKDString("分录行{0}的维度成员[{1}]与合同{2}对应分录行{3}不同，请检查！", "FinArBillRecDimValidator_11", "fi-ar-opplugin", seq, arEntryFieldDesc.get(mismatchedField), conBillNo, conBillRowNum));
                break;
            }
        }
    }

}
