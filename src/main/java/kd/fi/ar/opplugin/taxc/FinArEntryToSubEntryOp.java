/*
 * For receivable finance bills, runs after the operation's transaction to copy each detail entry's
 * tax data into one sub-entry row under that entry. The bill is saved again only when at least one
 * entry was converted. onPreparePropertys loads the fields involved, endOperationTransaction loops
 * over the bills, convertEntryToSubEntry loops over the entries, and convertSingleEntry replaces
 * one entry's sub-entry rows with a single new row. Unlike the business-bill conversion, no
 * tax-base value is written to the sub-entry.
 */
package kd.fi.ar.opplugin.taxc;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 应收单交易税数据转换插件
 * 将明细分录数据转换为计税分录
 */
public class FinArEntryToSubEntryOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(FinArEntryToSubEntryOp.class);

    private static final String ENTITY_FINARBILL = "ar_finarbill";

    // 分录标识
    private static final String ENTRY_ENTITY = "entry";
    /**
     * Sub-entry rows are read from each detail entry, so every tax row belongs to exactly one
     * entry.
     */
    private static final String SUBENTRY_ENTITY = "subentryentity";

    // 明细分录字段
    private static final String E_AMOUNT = "e_amount";
    private static final String E_TAX = "e_tax";
    private static final String E_TAXRATEID = "taxrateid";
    private static final String E_TAXRATE = "e_taxrate";
    private static final String E_DISCOUNTAMOUNT = "e_discountamount";
    private static final String E_TAXCODE = "e_taxcode";
    private static final String E_RECAMOUNT = "e_recamount";
    // 交易计税分录字段
    private static final String S_TAXCODE = "s_taxcode";
    private static final String S_TAXCATEGORY = "s_taxcategory";
    private static final String S_TAXRATEID = "s_taxrateid";
    private static final String S_TAXRATE = "s_taxrate";
    private static final String S_TAX = "s_tax";
    private static final String S_DEDUCTIBLE = "s_deductible";
    /**
     * This field always receives zero from convertSingleEntry; the deductible field carries the
     * full tax.
     */
    private static final String S_NONDEDUCTIBLE = "s_nondeductible";


    /**
     * 加载转换所需的分录字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(ENTRY_ENTITY);
        // Entry fields are listed as entry.field keys so they load at entry level.
        fieldKeys.add(ENTRY_ENTITY + '.' + E_AMOUNT);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_TAX);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_TAXRATEID);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_TAXRATE);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_DISCOUNTAMOUNT);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_TAXCODE);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_RECAMOUNT);

        // The sub-entry collection must be loaded so convertSingleEntry finds it on each entry; no
        // tax-base key is listed for this bill.
        fieldKeys.add(SUBENTRY_ENTITY);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXCODE);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXCATEGORY);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXRATEID);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXRATE);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAX);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_DEDUCTIBLE);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_NONDEDUCTIBLE);

    }

    /**
     * 操作事务结束时执行转换
     * @param e 事务参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no bills there is nothing to convert or save.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Each bill is converted and, when needed, saved separately.
        for (DynamicObject dataEntity : dataEntities) {
            convertEntryToSubEntry(dataEntity);
        }
    }

    /**
     * 转换明细分录到计税分录
     * @param dataEntity 单据数据
     */
    private void convertEntryToSubEntry(DynamicObject dataEntity) {
        Long sourceBillId = dataEntity.getLong("id");

        // 获取明细分录
        DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        // A bill with no entries is skipped without a save.
        if (entryCollection == null || entryCollection.isEmpty()) {
            LOGGER.info("单据无明细分录数据，跳过。单据ID: " + sourceBillId);
            return;
        }

        int convertCount = 0;

        // 遍历所有明细行
        for (DynamicObject entry : entryCollection) {
            // Only entries that end up with a new sub-entry row increase the count.
            if (convertSingleEntry(entry)) {
                convertCount++;
            }
        }

        // 保存单据
        if (convertCount > 0) {
            // This extra save writes the rebuilt sub-entry rows after the operation's transaction;
            // bills with nothing converted are not saved again.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            LOGGER.info("明细分录转换计税分录完成。单据ID: " + sourceBillId + ", 转换行数: " + convertCount);
        } else {
            LOGGER.info("无需转换的明细分录，跳过。单据ID: " + sourceBillId);
        }
    }

    /**
     * 转换单个明细分录到计税分录
     * @param entry 明细分录行
     * @return 是否执行了转换
     */
    private boolean convertSingleEntry(DynamicObject entry) {
        // 获取关键字段
        BigDecimal eTax = entry.getBigDecimal(E_TAX);
        BigDecimal eTaxRate = entry.getBigDecimal(E_TAXRATE);
        DynamicObject eTaxRateId = entry.getDynamicObject(E_TAXRATEID);
        DynamicObject eTaxCode = entry.getDynamicObject(E_TAXCODE);

        // 检查是否存在税务数据
        if (!hasTaxData(eTax, eTaxRate, eTaxRateId, eTaxCode)) {
            return false;
        }

        // 获取计税分录集合
        DynamicObjectCollection subEntryCollection = entry.getDynamicObjectCollection(SUBENTRY_ENTITY);
        // If the collection is missing, the entry is logged as an error and reported as not
        // converted, and the loop goes on.
        if (subEntryCollection == null) {
            LOGGER.error("无法获取子分录集合，明细分录ID: " + entry.getLong("id"));
            return false;
        }

        // 清空已有数据
        subEntryCollection.clear();

        // 创建新的计税分录行
        DynamicObject subEntry = subEntryCollection.addNew();

        // 设置基础关联关系
        if (eTaxCode != null) {
            // References are copied only when set on the entry, so absent ones keep the new row's
            // defaults.
            subEntry.set(S_TAXCODE, eTaxCode);
        }
        if (eTaxRateId != null) {
            subEntry.set(S_TAXRATEID, eTaxRateId);
        }

        // 计税分录id取明细分录id
        subEntry.set("id", entry.getPkValue());

        // 按一:n只保留一行的策略，直接赋值
        subEntry.set(S_TAXRATE, eTaxRate != null ? eTaxRate : BigDecimal.ZERO);
        // Null rate or tax is stored as zero, so rows kept only because of a code or rate id still
        // hold numbers.
        subEntry.set(S_TAX, eTax != null ? eTax : BigDecimal.ZERO);

        // 计算不可抵扣和可抵扣总额
        BigDecimal deductible = eTax != null ? eTax : BigDecimal.ZERO;
        // The non-deductible amount is fixed at zero for every converted row.
        BigDecimal nondeductible = BigDecimal.ZERO;

        // A negative rate negates the deductible amount. For example, tax 9 with rate -9 stores
        // -9, while tax 9 with rate 9 or a null rate stores 9.
        if (eTaxRate != null && eTaxRate.compareTo(BigDecimal.ZERO) < 0) {
            deductible = deductible.negate();
        }

        subEntry.set(S_DEDUCTIBLE, deductible);
        subEntry.set(S_NONDEDUCTIBLE, nondeductible);

        return true;
    }

    /**
     * 检查是否存在税务数据
     * @param eTax 税额
     * @param eTaxRate 税率
     * @param eTaxRateId 税率ID
     * @param eTaxCode 税码
     * @return 是否存在税务数据
     */
    private boolean hasTaxData(BigDecimal eTax, BigDecimal eTaxRate, DynamicObject eTaxRateId, DynamicObject eTaxCode) {
        // One condition is enough to convert: a tax code, a rate id, a non-zero rate or a non-zero
        // tax. With compareTo, 0.00 counts as zero, so a row with only rate 0.00 is skipped.
        return  eTaxCode != null ||
                eTaxRateId != null ||
                (eTaxRate != null && eTaxRate.compareTo(BigDecimal.ZERO) != 0) ||
                (eTax != null && eTax.compareTo(BigDecimal.ZERO) != 0);
    }
}
