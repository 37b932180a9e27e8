/*
 * Exposes the shared trading-tax recalculation as static methods over one calculator, set up with
 * three written-back entry amounts and with the head unsettled balance and its local amount. Call
 * calculateAmounts before recalculateReverseWriteFields, because the balances are derived from the
 * e_recamount that calculateAmounts writes.
 */
package kd.fi.ar.business.taxc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * 财务应收单交易税金额重算
 * Reverse-write fields: the settled, locked and verified amounts (e_settledamt, e_lockedamt,
 * e_verifiedamt) with their balances e_unsettleamt, e_unlockamt and e_unverifyamt, and the head
 * unsettled amount (unsettleamount, unsettlelocalamt).
 */
public class FinArAmountReCalculator {
    /**
     * The first pair is the one the head balance sums, so the order of the pairs matters: putting
     * another pair first would change what unsettleamount and unsettlelocalamt hold.
     */
    private static final TradingTaxAmountReCalculator CALCULATOR = new TradingTaxAmountReCalculator(
            new String[][]{{"e_settledamt", "e_unsettleamt"}, {"e_lockedamt", "e_unlockamt"},
                    {"e_verifiedamt", "e_unverifyamt"}}, "unsettleamount", "unsettlelocalamt");

    /**
     * The private constructor means the class is reached only through its static methods.
     */
    private FinArAmountReCalculator() {
    }

    public static Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        return CALCULATOR.groupTaxRecordsByEntryId(taxRecords);
    }

    public static boolean processTaxAmounts(DynamicObject bill, String entryKey, Map<Long, List<DynamicObject>> groupedRecords) {
        return CALCULATOR.processTaxAmounts(bill, entryKey, groupedRecords);
    }

    public static void calculateAmounts(DynamicObject bill) {
        CALCULATOR.calculateAmounts(bill);
    }

    public static void recalculateReverseWriteFields(DynamicObject bill) {
        CALCULATOR.recalculateReverseWriteFields(bill);
    }

    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        return CALCULATOR.buildFillBack(bill);
    }

    public static void updateReverseWriteFieldsToDynamicObject(DynamicObject billNew, DynamicObject sourceBill) {
        CALCULATOR.updateReverseWriteFieldsToDynamicObject(billNew, sourceBill);
    }

    public static String[] getEntryReverseWriteFieldKeys() {
        return CALCULATOR.getEntryReverseWriteFieldKeys();
    }

    public static String[] getHeadReverseWriteFieldKeys() {
        return CALCULATOR.getHeadReverseWriteFieldKeys();
    }

    public static String[] getSelectorFieldKeys() {
        return CALCULATOR.getSelectorFieldKeys();
    }
}
