package kd.fi.ar.business.taxc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * 财务应收单交易税金额重算
 */
public class FinArAmountReCalculator {
    public static Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    public static boolean processTaxAmounts(DynamicObject bill, String entryKey, Map<Long, List<DynamicObject>> groupedRecords) {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    public static void calculateAmounts(DynamicObject bill) {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    public static void recalculateReverseWriteFields(DynamicObject bill) {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    public static void updateReverseWriteFieldsToDynamicObject(DynamicObject billNew, DynamicObject sourceBill) {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    public static String[] getEntryReverseWriteFieldKeys() {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    public static String[] getHeadReverseWriteFieldKeys() {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    public static String[] getSelectorFieldKeys() {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }
}
