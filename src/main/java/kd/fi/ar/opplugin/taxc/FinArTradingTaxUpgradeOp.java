/*
 * Migrates old tax detail rows on accounts receivable bills into trading tax records once the
 * operation's transaction ends. onPreparePropertys loads the header, entry and sub-entry fields
 * that the later steps read. endOperationTransaction then handles each bill on its own. A bill is
 * skipped if its entity is not supported, if a trading tax pointer already exists for it, or if it
 * has no sub-entry with tax data. Otherwise one record is built per qualifying entry and all
 * records are saved together in a new transaction.
 */
package kd.fi.ar.opplugin.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 应收单据交易税金升级服务插件
 */
public class FinArTradingTaxUpgradeOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(FinArTradingTaxUpgradeOp.class);

    /** 实体标识：ar_finarbill */
    private static final String ENTITY_FINARBILL = "ar_finarbill";
    /** 实体标识：ar_busbill */
    private static final String ENTITY_ARBUSBILL = "ar_busbill";

    /** 支持的单据类型 */
    private static final Set<String> SUPPORTED_ENTITIES = new HashSet<>(
            Arrays.asList(ENTITY_FINARBILL, ENTITY_ARBUSBILL));

    /** 主分录标识 */
    private static final String ENTRY_ENTITY = "entry";
    /** 明细分录标识 */
    private static final String SUBENTRY_ENTITY = "subentryentity";

    /** 明细分录字段 */
    private static final String S_TAXCODE = "s_taxcode";
    /**
     * Sub-entry field keys read from the old bill and copied into the matching fields of each
     * trading tax record entry.
     */
    private static final String S_TAXCATEGORY = "s_taxcategory";
    private static final String S_TAXRATEID = "s_taxrateid";
    private static final String S_TAXRATE = "s_taxrate";
    private static final String S_TAX = "s_tax";
    private static final String S_DEDUCTIBLE = "s_deductible";
    private static final String S_NONDEDUCTIBLE = "s_nondeductible";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the keys added here are loaded onto the bills, so any field that the upgrade reads
        // later must be listed.
        List<String> fieldKeys = e.getFieldKeys();
        // 主单字段
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("currency");
        fieldKeys.add("id");
        // 主分录字段
        fieldKeys.add(ENTRY_ENTITY);
        // 明细分录字段
        fieldKeys.add(SUBENTRY_ENTITY);
        // Sub-entry fields are named by a dotted path so that they load under the sub-entry
        // collection of each entry.
        fieldKeys.add(SUBENTRY_ENTITY + "." + S_TAXCODE);
        fieldKeys.add(SUBENTRY_ENTITY + "." + S_TAXCATEGORY);
        fieldKeys.add(SUBENTRY_ENTITY + "." + S_TAXRATEID);
        fieldKeys.add(SUBENTRY_ENTITY + "." + S_TAXRATE);
        fieldKeys.add(SUBENTRY_ENTITY + "." + S_TAX);
        fieldKeys.add(SUBENTRY_ENTITY + "." + S_DEDUCTIBLE);
        fieldKeys.add(SUBENTRY_ENTITY + "." + S_NONDEDUCTIBLE);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // With no bills there is nothing to migrate.
        if (bills == null || bills.length == 0) {
            return;
        }

        // Each bill runs in its own try block. A failure on one bill is logged with its id and
        // does not stop the rest, and it does not fail the operation.
        for (DynamicObject bill : bills) {
            try {
                upgradeTradingTaxForBill(bill);
            } catch (Exception ex) {
                LOGGER.error("升级交易税金记录失败，单据ID: " + bill.getLong("id"), ex);
            }
        }
    }

    /**
     * 对单条单据进行交易税金升级
     *
     * @param bill 单据动态对象
     */
    private void upgradeTradingTaxForBill(DynamicObject bill) {
        // The runtime entity name decides support and is also the key for the pointer lookup.
        String entityName = bill.getDataEntityType().getName();
        Long billId = bill.getLong("id");

        // 校验单据类型是否支持升级
        if (!isSupportedEntity(entityName)) {
            // Only ar_finarbill and ar_busbill are upgraded, and any other entity is logged and
            // ignored.
            LOGGER.info("单据类型不支持升级，跳过。实体标识: " + entityName);
            return;
        }

        // 幂等性校验：检查是否已升级
        if (hasUpgraded(entityName, billId)) {
            // An existing pointer means an earlier run already saved records for this bill, so
            // running the operation again does not create duplicates.
            LOGGER.info("单据已升级过，跳过。单据ID: " + billId);
            return;
        }

        // 获取主分录
        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection(ENTRY_ENTITY);
        if (entryCollection == null || entryCollection.isEmpty()) {
            LOGGER.info("单据无明细分录数据，跳过。单据ID: " + billId);
            return;
        }

        // 校验是否有老税务明细数据
        boolean hasSubEntryData = false;
        // This pre-scan stops at the first valid sub-entry in any entry. It only decides whether
        // the bill is worth building records for.
        for (DynamicObject entry : entryCollection) {
            DynamicObjectCollection entrySubEntryCollection =
                    entry.getDynamicObjectCollection(SUBENTRY_ENTITY);
            if (entrySubEntryCollection != null && !entrySubEntryCollection.isEmpty()) {
                for (DynamicObject subEntry : entrySubEntryCollection) {
                    if (hasValidTaxEntryData(subEntry)) {
                        hasSubEntryData = true;
                        break;
                    }
                }
                // Leaves the outer loop as soon as the inner loop has found data.
                if (hasSubEntryData) {
                    break;
                }
            }
        }

        if (!hasSubEntryData) {
            LOGGER.info("单据无老税务明细数据，跳过。单据ID: " + billId);
            return;
        }

        // 构造交易税金记录并保存
        List<DynamicObject> taxRecords = buildTradingTaxRecords(bill);
        // Can be empty even after the pre-scan, because records whose entries turn out empty are
        // dropped.
        if (taxRecords.isEmpty()) {
            LOGGER.info("未生成有效的交易税金记录，跳过。单据ID: " + billId);
            return;
        }

        // A save failure is rethrown from here and reaches the per-bill catch in
        // endOperationTransaction.
        saveTradingTaxWithTransaction(taxRecords);
        LOGGER.info("交易税金记录升级完成。单据ID: " + billId + ", 生成税金记录数: " + taxRecords.size());
    }

    /**
     * 校验实体类型是否在支持列表中
     *
     * @param entityName 实体标识
     * @return 是否支持
     */
    private boolean isSupportedEntity(String entityName) {
        return SUPPORTED_ENTITIES.contains(entityName);
    }

    /**
     * 校验单据是否已升级（幂等性校验）
     *
     * @param entityName 实体标识
     * @param billId     单据ID
     * @return 是否已升级
     */
    private boolean hasUpgraded(String entityName, Long billId) {
        // The helper takes a set of ids, so the single id is wrapped. The third argument is passed
        // as null.
        Set<Object> billIds = new HashSet<>();
        billIds.add(billId);
        DynamicObject[] pointers = TradingTaxServiceHelper.getTradingTaxPointer(entityName, billIds, null);
        // Any returned pointer, even one, counts as already upgraded.
        return pointers != null && pointers.length > 0;
    }

    /**
     * 构造交易税金记录列表
     * 按主分录拆分税金记录，每个主分录一条交易税金记录，包含其下所有明细分录
     *
     * @param bill 单据动态对象
     * @return 交易税金记录列表
     */
    private List<DynamicObject> buildTradingTaxRecords(DynamicObject bill) {
        List<DynamicObject> taxRecords = new ArrayList<>();

        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection(ENTRY_ENTITY);
        if (entryCollection == null || entryCollection.isEmpty()) {
            return taxRecords;
        }

        String entityName = bill.getDataEntityType().getName();
        String billNo = bill.getString("billno");
        Long billId = bill.getLong("id");
        // One timestamp is taken per bill, so every record of the bill gets the same taxcalcdate.
        Date now = TimeServiceHelper.now();

        // 获取单据级字段
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject currency = bill.getDynamicObject("currency");

        // 业务单据实体对象，以实体标识作为ID
        DynamicObject bizbillentity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        // A single bos_entityobject whose id is the entity name is shared by all records of this
        // bill.
        bizbillentity.set("id", entityName);

        // An index loop is used because the entry sequence is derived from the position. For
        // example, the third entry gets sequence 3.
        for (int entryIndex = 0; entryIndex < entryCollection.size(); entryIndex++) {
            DynamicObject entry = entryCollection.get(entryIndex);
            Long entryId = entry.getLong("id");

            DynamicObjectCollection entrySubEntryCollection =
                    entry.getDynamicObjectCollection(SUBENTRY_ENTITY);
            // Entries without sub-entries produce no record.
            if (entrySubEntryCollection == null || entrySubEntryCollection.isEmpty()) {
                continue;
            }

            // 检查该主分录下是否有有效的税务明细数据
            boolean hasValidTaxData = false;
            // Entries whose sub-entries all lack tax data are skipped, so sequences can have gaps.
            // For example, records 1 and 3 are built if only entry 2 has no data.
            for (DynamicObject subEntry : entrySubEntryCollection) {
                if (hasValidTaxEntryData(subEntry)) {
                    hasValidTaxData = true;
                    break;
                }
            }
            if (!hasValidTaxData) {
                continue;
            }

            // 构造交易税金记录（每个主分录一条）
            DynamicObject taxRecord = createTradingTaxRecord(
                    bizbillentity, billNo, billId,
                    entryId, entryIndex + 1,
                    org, currency, now, entrySubEntryCollection
            );

            // createTradingTaxRecord returns null when no entry was added, and such results are
            // not kept.
            if (taxRecord != null) {
                taxRecords.add(taxRecord);
            }
        }

        return taxRecords;
    }

    /**
     * 校验明细分录是否有有效的税务数据
     *
     * @param subEntry 明细分录动态对象
     * @return 是否有有效税务数据
     */
    private boolean hasValidTaxEntryData(DynamicObject subEntry) {
        DynamicObject taxcode = subEntry.getDynamicObject(S_TAXCODE);
        DynamicObject taxrateid = subEntry.getDynamicObject(S_TAXRATEID);
        BigDecimal taxrate = subEntry.getBigDecimal(S_TAXRATE);
        BigDecimal tax = subEntry.getBigDecimal(S_TAX);

        // A sub-entry counts as valid if it has a tax code or a tax rate reference, or a rate or
        // tax that is non-zero. compareTo ignores scale, so 0.00 counts as zero. A row with only a
        // rate of 0.00 and null everything else is invalid.
        return taxcode != null
                || taxrateid != null
                || (taxrate != null && taxrate.compareTo(BigDecimal.ZERO) != 0)
                || (tax != null && tax.compareTo(BigDecimal.ZERO) != 0);
    }

    /**
     * 创建交易税金记录对象
     *
     * @param bizbillentity         业务单据实体对象
     * @param billNo                单据编号
     * @param billId                单据ID
     * @param entryId               主分录ID
     * @param entrySeq              主分录序号
     * @param org                   组织
     * @param currency              币种
     * @param now                   当前时间
     * @param entrySubEntryCollection    对应的明细分录集合
     * @return 交易税金记录，单条数据；无有效数据时返回null
     */
    private DynamicObject createTradingTaxRecord(
            DynamicObject bizbillentity, String billNo, Long billId,
            Long entryId, int entrySeq, DynamicObject org,
            DynamicObject currency, Date now,
            DynamicObjectCollection entrySubEntryCollection) {

        // 创建交易税金记录头
        DynamicObject taxRecord = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxrecord");
        // The record number is the bill number plus the 1-based entry sequence, for example AR001
        // and entry 2 give AR001_2. This keeps the records of one bill apart.
        taxRecord.set("billno", billNo + "_" + entrySeq);
        taxRecord.set("taxcalcdate", now);
        taxRecord.set("org", org);
        taxRecord.set("bizbillentity", bizbillentity);
        taxRecord.set("bizbillno", billNo);
        taxRecord.set("bizbillid", billId);
        // The entry key is stored as the business entry name, next to its sequence and id.
        taxRecord.set("bizbillentry", ENTRY_ENTITY);
        taxRecord.set("bizbillentryseq", entrySeq);
        taxRecord.set("bizbillentryid", entryId);
        taxRecord.set("currency", currency);

        // 获取交易税金记录分录
        DynamicObjectCollection taxEntryCollection = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
        // Clearing makes sure the new record holds only the entries added below.
        taxEntryCollection.clear();

        // 将该主分录下所有明细分录的税务数据构造成交易税金记录分录
        for (DynamicObject subEntry : entrySubEntryCollection) {
            // The same validity test as the pre-scan applies, so only sub-entries with tax data
            // become record entries.
            if (!hasValidTaxEntryData(subEntry)) {
                continue;
            }

            // Each valid sub-entry becomes one record entry that repeats the parent entry's id and
            // sequence.
            DynamicObject taxEntry = taxEntryCollection.addNew();

            // 关联原业务信息
            taxEntry.set("bizbillentryid_e", entryId);
            taxEntry.set("bizbillentryseq_e", entrySeq);
            // 计税类型：非预缴
            taxEntry.set("taxcalcype", "noadv");

            // 同源数据复制
            DynamicObject taxcode = subEntry.getDynamicObject(S_TAXCODE);
            // Reference fields are set only when present and are otherwise left at the record's
            // defaults.
            if (taxcode != null) {
                taxEntry.set("taxcode", taxcode);
            }
            DynamicObject taxcategory = subEntry.getDynamicObject(S_TAXCATEGORY);
            if (taxcategory != null) {
                taxEntry.set("taxcategory", taxcategory);
            }
            DynamicObject taxrateid = subEntry.getDynamicObject(S_TAXRATEID);
            if (taxrateid != null) {
                taxEntry.set("taxrateid", taxrateid);
            }
            BigDecimal taxrate = subEntry.getBigDecimal(S_TAXRATE);
            // Null amounts and rates are written as zero, so the record never holds null in these
            // numeric fields.
            taxEntry.set("taxrate", taxrate != null ? taxrate : BigDecimal.ZERO);
            BigDecimal tax = subEntry.getBigDecimal(S_TAX);
            taxEntry.set("tax", tax != null ? tax : BigDecimal.ZERO);
            BigDecimal deductible = subEntry.getBigDecimal(S_DEDUCTIBLE);
            taxEntry.set("deductibletax", deductible != null ? deductible : BigDecimal.ZERO);
            BigDecimal nondeductible = subEntry.getBigDecimal(S_NONDEDUCTIBLE);
            taxEntry.set("nondeductibletax", nondeductible != null ? nondeductible : BigDecimal.ZERO);
            // 交易税金来源：升级数据
            taxEntry.set("taxsource", "upg");
        }

        // 如果没有有效的分录，返回null
        if (taxEntryCollection.isEmpty()) {
            // A null return tells the caller to drop this record.
            return null;
        }

        return taxRecord;
    }

    /**
     * 创建独立事务并保存交易税金记录
     * 保存失败时仅回滚该事务
     *
     * @param taxRecords 交易税金记录列表
     */
    private void saveTradingTaxWithTransaction(List<DynamicObject> taxRecords) {
        // requiresNew opens a transaction apart from the operation's own, and try-with-resources
        // closes the handle afterwards. All records of the bill and their pointers are inserted
        // together.
        try (TXHandle tx = TX.requiresNew(FinArTradingTaxUpgradeOp.class.getName())){
            try {
                TradingTaxServiceHelper.insertTaxcRecordsAndPointer(
                        "msbd_tradingtaxrecord", taxRecords);
                // The commit happens only after the insert returns, so the records and pointers
                // are committed together.
                tx.commit();
                LOGGER.info("交易税金记录保存成功，记录数: " + taxRecords.size());
            } catch (Exception e) {
                // The transaction is marked for rollback before the exception is rethrown. The
                // error is therefore logged here and again in endOperationTransaction.
                tx.markRollback();
                LOGGER.error("保存交易税金记录失败", e);
                throw e;
            }
        }
    }
}
