/*
 * Connects receivable business bills to the shared trading-tax fill-back operation. It adds a
 * bill-specific validator and loads the fields the recalculator needs. It rebuilds the bill's
 * amounts from the tax records it receives and copies the recalculated reverse-write fields onto
 * the bill the base class produces. All the arithmetic sits in ArBusBillAmountReCalculator; this
 * class only fixes the order of those calls and the field keys they depend on.
 */
package kd.fi.ar.opplugin.taxc;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.opplugin.AbstractTradingTaxFilBackOp;
import kd.fi.ar.business.taxc.ArBusBillAmountReCalculator;
import kd.fi.ar.validator.BusArBillTradingTaxValidator;

public class ArBusBillTradingTaxFilBackOp extends AbstractTradingTaxFilBackOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Base validators stay registered, and the bill-specific validator is appended after them.
        super.onAddValidators(e);
        e.addValidator(new BusArBillTradingTaxValidator());
    }

    /**
     * Groups tax records by entry id and writes the tax amounts onto the matching entries under
     * entryKey. It then recalculates the bill's amounts and builds the fill-back from the updated
     * bill. If bill, entryKey or taxRecord is null, the bill is left alone and the freshly created
     * empty TaxcRecordFillBack is returned instead of null.
     */
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecord) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        if (bill != null && taxRecord != null && entryKey != null) {

            // 1. 按明细id分组税务记录
            Map<Long, List<DynamicObject>> groupedRecords = ArBusBillAmountReCalculator.groupTaxRecordsByEntryId(taxRecord);

            // 2. 处理税务金额写回
            // 返回是否发生过金额修改，如果有修改则后续需要重算反写字段
            boolean taxAmountModified = ArBusBillAmountReCalculator.processTaxAmounts(bill, entryKey, groupedRecords);

            // 3. 计算各种金额
            ArBusBillAmountReCalculator.calculateAmounts(bill);

            // 4. 如果发生过金额修改，则重算反写字段
            if (taxAmountModified) {
                // This runs after calculateAmounts, so the reverse-write fields are derived from
                // the amounts just computed; when no tax amount changed it is skipped.
                ArBusBillAmountReCalculator.recalculateReverseWriteFields(bill);
            }

            // 5. 构造返写对象
            fillBack = ArBusBillAmountReCalculator.buildFillBack(bill);
        }

        return fillBack;
    }

    /**
     * 回填后的扩展处理
     * 更新反写字段到目标单据
     */
    @Override
    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
        // 调用父类的扩展处理
        super.executeFillBackExt(sourceBill, billNew);

        // 更新反写字段到目标单据
        ArBusBillAmountReCalculator.updateReverseWriteFieldsToDynamicObject(billNew, sourceBill);
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeyList = e.getFieldKeys();
        // Every field the recalculator or the validator reads must be listed here, or it is not
        // loaded for this operation.
        fieldKeyList.addAll(Arrays.asList(ArBusBillAmountReCalculator.getEntryReverseWriteFieldKeys()));
        fieldKeyList.addAll(Arrays.asList(ArBusBillAmountReCalculator.getHeadReverseWriteFieldKeys()));
        fieldKeyList.addAll(Arrays.asList(ArBusBillAmountReCalculator.getSelectorFieldKeys()));
        fieldKeyList.addAll(BusArBillTradingTaxValidator.getFieldKeyList());
    }
}
