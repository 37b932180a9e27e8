/*
 * Connects receivable finance bills to the shared trading-tax fill-back operation. It validates
 * the bill, recalculates its amounts from the tax records through FinArAmountReCalculator and
 * builds the fill-back from the result. After the base fill-back, it copies the reverse-write
 * fields onto the new bill. It re-splits the receivable plan only when the head recamount differs
 * between the source bill and the new bill. The plan-entry fields are loaded as well, because that
 * re-split works on the plan rows.
 */
package kd.fi.ar.opplugin.taxc;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.opplugin.AbstractTradingTaxFilBackOp;
import kd.fi.ar.business.taxc.FinArAmountReCalculator;
import kd.fi.ar.validator.FinArTradingTaxValidator;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;

public class FinArTradingTaxFilBackOp extends AbstractTradingTaxFilBackOp {
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The finance-bill validator is added after the base validators, which stay in place.
        e.addValidator(new FinArTradingTaxValidator());
    }
    
    /**
     * Groups tax records by entry id, writes tax amounts to the entries under entryKey,
     * recalculates the bill's amounts and builds the fill-back. If bill, entryKey or taxRecord is
     * null, the empty TaxcRecordFillBack created above is returned unchanged.
     */
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecord) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        if (bill != null && taxRecord != null && entryKey != null) {
            
            // 1. 按明细id分组税务记录
            Map<Long, List<DynamicObject>> groupedRecords = FinArAmountReCalculator.groupTaxRecordsByEntryId(taxRecord);
            
            // 2. 计算设置税务金额
            // 返回是否发生过金额修改，如果有修改则后续需要重算反写字段
            boolean taxAmountModified = FinArAmountReCalculator.processTaxAmounts(bill, entryKey, groupedRecords);
            
            // 3. 计算各种金额
            FinArAmountReCalculator.calculateAmounts(bill);
            
            // 4. 如果发生过金额修改，则重算反写字段
            if (taxAmountModified) {
                // This runs after calculateAmounts so the reverse-write fields use the fresh
                // amounts; it is skipped when no tax amount was modified.
                FinArAmountReCalculator.recalculateReverseWriteFields(bill);
            }
            
            // 5. 构造返写对象
            fillBack = FinArAmountReCalculator.buildFillBack(bill);
        }
        
        return fillBack;
    }
    
    /**
     * 扩展处理方法 - 同步后更新反写字段
     */
    @Override
    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
        // The base handling runs first. The reverse-write update follows, and only then is
        // recamount compared, so the comparison sees billNew as that update left it.
        super.executeFillBackExt(sourceBill, billNew);
        
        // 更新计算的反写字段
        FinArAmountReCalculator.updateReverseWriteFieldsToDynamicObject(billNew, sourceBill);
        
        // 检查金额是否有发生变化，变化时重新拆分收款计划
        boolean isChange = isRecAmountChanged(sourceBill, billNew);
        if(isChange){
            // The plan is rebuilt only on a real amount change, so an unchanged recamount keeps
            // the existing plan rows.
            PlanSplitAndBuilder.splitAndBuild(billNew);
        }
    }
    /**
     * 判断recamount金额是否发生变化
     *
     * @return 如果金额发生变化返回true，否则返回false
     */
    private boolean isRecAmountChanged(DynamicObject sourceBill, DynamicObject billNew) {
        // With a null bill on either side, the result is no change, and no re-split happens.
        if (sourceBill == null || billNew == null) {
            return false;
        }

        // 获取新单据和原单据的recamount金额
        BigDecimal oldRecAmount = sourceBill.getBigDecimal("recamount");
        BigDecimal newRecAmount = billNew.getBigDecimal("recamount");

        // 处理null值情况
        if (oldRecAmount == null) {
            // A null amount is treated as zero. For example, old null and new 0.00 mean no change,
            // while old 100 and new 113 mean a change.
            oldRecAmount = BigDecimal.ZERO;
        }
        if (newRecAmount == null) {
            newRecAmount = BigDecimal.ZERO;
        }

        // 比较金额是否有变化
        return oldRecAmount.compareTo(newRecAmount) != 0;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.addAll(Arrays.asList(FinArAmountReCalculator.getEntryReverseWriteFieldKeys()));
        fieldKeyList.addAll(Arrays.asList(FinArAmountReCalculator.getHeadReverseWriteFieldKeys()));
        fieldKeyList.addAll(Arrays.asList(FinArAmountReCalculator.getSelectorFieldKeys()));
        fieldKeyList.addAll(FinArTradingTaxValidator.getFieldKeyList());

        // 计划分录字段
        fieldKeyList.add("planentity");
        // Plan-entry amounts are loaded because a changed recamount makes executeFillBackExt
        // re-split the receivable plan.
        fieldKeyList.add("planentity.planpricetax");
        fieldKeyList.add("planentity.planpricetaxloc");
        fieldKeyList.add("planentity.unplanlockamt");
        fieldKeyList.add("planentity.unplansettleamt");
        fieldKeyList.add("planentity.unplansettlelocamt");
    }
}
