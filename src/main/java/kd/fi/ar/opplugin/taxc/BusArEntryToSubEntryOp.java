/*
 * After the operation's transaction ends, copies each detail entry's tax data into a single tax
 * sub-entry row under that entry, then saves the bill again if any row was converted.
 * onPreparePropertys loads the entry and sub-entry fields the conversion reads and writes.
 * endOperationTransaction walks the bills, convertEntryToSubEntry walks each bill's entries, and
 * convertSingleEntry rebuilds one entry's sub-entry collection. Entries with no tax code, no rate
 * id, and a zero or null rate and tax are left untouched. Existing sub-entry rows are replaced
 * rather than added to, so running it again yields the same rows.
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
 * 将明细分录数据转换为税务分录
 */
public class BusArEntryToSubEntryOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(BusArEntryToSubEntryOp.class);

    private static final String ENTITY_BUSBILL = "ar_busbill";

    // 分录标识
    private static final String ENTRY_ENTITY = "entry";
    /**
     * The sub-entry collection is read from each detail entry row, not from the bill head, so
     * every tax row belongs to one entry.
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
    private static final String S_TAXBASE = "s_taxbase";
    /**
     * convertSingleEntry writes the entry's whole tax here, sign-adjusted by the rate, and always
     * writes zero to the non-deductible field.
     */
    private static final String S_DEDUCTIBLE = "s_deductible";
    private static final String S_NONDEDUCTIBLE = "s_nondeductible";


    /**
     * 加载转换所需的分录字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(ENTRY_ENTITY);
        // Keys are qualified as entry.field so they load as entry-level fields rather than head
        // fields.
        fieldKeys.add(ENTRY_ENTITY + '.' + E_AMOUNT);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_TAX);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_TAXRATEID);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_TAXRATE);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_DISCOUNTAMOUNT);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_TAXCODE);
        fieldKeys.add(ENTRY_ENTITY + '.' + E_RECAMOUNT);

        // The sub-entry and its fields are loaded so that each entry carries the collection
        // convertSingleEntry clears and refills.
        fieldKeys.add(SUBENTRY_ENTITY);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXCODE);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXCATEGORY);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXRATEID);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXRATE);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAX);
        fieldKeys.add(SUBENTRY_ENTITY + '.' + S_TAXBASE);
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
        // A null or empty batch means there is nothing to convert and nothing to save.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Bills are handled one at a time, and each converted bill is saved on its own in
        // convertEntryToSubEntry.
        for (DynamicObject dataEntity : dataEntities) {
            convertEntryToSubEntry(dataEntity);
        }
    }

    /**
     * 转换明细分录到税务分录
     * @param dataEntity 单据数据
     */
    private void convertEntryToSubEntry(DynamicObject dataEntity) {
        Long sourceBillId = dataEntity.getLong("id");

        // 获取明细分录
        DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        // A bill without entries produces no sub-entry rows and no save.
        if (entryCollection == null || entryCollection.isEmpty()) {
            LOGGER.info("单据无明细分录数据，跳过。单据ID: " + sourceBillId);
            return;
        }

        int convertCount = 0;

        // 遍历所有明细行
        for (DynamicObject entry : entryCollection) {
            // Only entries that actually received a sub-entry row are counted; rows without tax
            // data or without a sub-entry collection return false.
            if (convertSingleEntry(entry)) {
                convertCount++;
            }
        }

        // 保存单据
        if (convertCount > 0) {
            // This second save persists the rebuilt sub-entry rows after the operation's own
            // transaction. Bills with zero converted rows are not saved again.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            LOGGER.info("明细分录转换税务分录完成。单据ID: " + sourceBillId + ", 转换行数: " + convertCount);
        } else {
            LOGGER.info("无需转换的明细分录，跳过。单据ID: " + sourceBillId);
        }
    }

    /**
     * 转换单个明细分录到税务分录
     * @param entry 明细分录行
     * @return 是否执行了转换
     */
    private boolean convertSingleEntry(DynamicObject entry) {
        // 获取关键字段
        BigDecimal eTax = entry.getBigDecimal(E_TAX);
        BigDecimal eTaxRate = entry.getBigDecimal(E_TAXRATE);
        BigDecimal eAmount = entry.getBigDecimal(E_AMOUNT);
        DynamicObject eTaxRateId = entry.getDynamicObject(E_TAXRATEID);
        DynamicObject eTaxCode = entry.getDynamicObject(E_TAXCODE);

        // 检查是否存在税务数据
        if (!hasTaxData(eTax, eTaxRate, eTaxRateId, eTaxCode)) {
            return false;
        }

        // 获取税务分录集合
        DynamicObjectCollection subEntryCollection = entry.getDynamicObjectCollection(SUBENTRY_ENTITY);
        // A missing collection is logged as an error and the entry counts as not converted,
        // without stopping the other entries.
        if (subEntryCollection == null) {
            LOGGER.error("无法获取子分录集合，明细分录ID: " + entry.getLong("id"));
            return false;
        }

        // 清空已有数据
        subEntryCollection.clear();

        // 创建新的税务分录行
        DynamicObject subEntry = subEntryCollection.addNew();

        // 设置基础关联关系
        if (eTaxCode != null) {
            // Tax code and rate id references are copied only when present; otherwise the new row
            // keeps its defaults for those fields.
            subEntry.set(S_TAXCODE, eTaxCode);
        }
        if (eTaxRateId != null) {
            subEntry.set(S_TAXRATEID, eTaxRateId);
        }

        // 税务分录id取明细分录id
        subEntry.set("id", entry.getPkValue());

        // 按一:n只保留一行的策略，直接赋值
        subEntry.set(S_TAXRATE, eTaxRate != null ? eTaxRate : BigDecimal.ZERO);
        // Null rate, tax or amount become zero, so a row kept only for its tax code still holds
        // numeric values.
        subEntry.set(S_TAX, eTax != null ? eTax : BigDecimal.ZERO);
        // The tax base is the entry's e_amount as it stands, e.g. amount 100 gives base 100.
        subEntry.set(S_TAXBASE, eAmount != null ? eAmount : BigDecimal.ZERO);

        // 计算不可抵扣和可抵扣总额
        BigDecimal deductible = eTax != null ? eTax : BigDecimal.ZERO;
        // The non-deductible part is always zero; all of the tax goes to the deductible field.
        BigDecimal nondeductible = BigDecimal.ZERO;

        // A negative rate flips the sign of the deductible amount. For example, tax 13 with rate
        // -13 gives deductible -13, tax -13 with rate -13 gives 13, and a null or non-negative
        // rate keeps the tax as it is.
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
        // A row has tax data if any one of these holds: a tax code, a rate id, a non-zero rate or
        // a non-zero tax. compareTo treats 0 and 0.00 as equal, so rate 0 and tax 0.00 with no
        // code or id returns false.
        return eTaxCode != null ||
                eTaxRateId != null ||
                (eTaxRate != null && eTaxRate.compareTo(BigDecimal.ZERO) != 0) ||
                (eTax != null && eTax.compareTo(BigDecimal.ZERO) != 0);
    }
}
