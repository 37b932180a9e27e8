/*
 * Recalculates trading-tax amounts on receivable bills and carries their written-back amounts
 * across. Tax records, grouped by entry id, feed processTaxAmounts, which sets e_tax and
 * e_taxrate. calculateAmounts then derives e_recamount, the local amounts and the head totals.
 * recalculateReverseWriteFields rebuilds the balances from e_recamount, so it has to run after
 * calculateAmounts. buildFillBack gathers the resulting head values and the entry values keyed by
 * entry id. updateReverseWriteFieldsToDynamicObject copies written-back amounts from a stored bill
 * before it rebuilds the balances.
 */
package kd.fi.ar.business.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * 应收单据交易税金额重算（暂估应收单与财务应收单共用）
 * The bills differ only in their reverse-write fields: the amounts later bills write back onto an
 * entry, each with the balance derived from it (e_recamount less that amount), and for the finance
 * bill the head balance summed from the first of them.
 */
final class TradingTaxAmountReCalculator {
    /**
     * This collection key is used by every method except processTaxAmounts, which takes its key
     * from the caller.
     */
    private static final String ENTRY = "entry";
    /** 未设置本位币精度时的金额精度 */
    private static final int DEFAULT_PRECISION = 2;
    /** Entry fields the recalculation writes. */
    private static final String[] ENTRY_AMOUNT_KEYS = {"e_tax", "e_taxrate", "e_recamount", "e_localamt", "e_reclocalamt"};
    /** Head total -> the entry field it sums. */
    private static final String[][] HEAD_TOTALS = {{"amount", "e_amount"}, {"tax", "e_tax"},
            {"recamount", "e_recamount"}, {"localamt", "e_localamt"}, {"reclocalamt", "e_reclocalamt"}};
    /**
     * These are the head fields that toLocal reads, including basecurrency for its amtprecision;
     * getSelectorFieldKeys lists them so that they get loaded.
     */
    private static final String[] RATE_KEYS = {"quotation", "exchangerate", "basecurrency"};

    /** Written-back entry amount -> its balance. */
    private final String[][] entryBalances;
    /** Head balance and its local amount, from the first entry balance; null when the bill has none. */
    private final String headBalance;
    /**
     * headLocalBalance is always set and read together with headBalance; only headBalance is
     * checked for null.
     */
    private final String headLocalBalance;

    TradingTaxAmountReCalculator(String[][] entryBalances, String headBalance, String headLocalBalance) {
        this.entryBalances = entryBalances;
        this.headBalance = headBalance;
        this.headLocalBalance = headLocalBalance;
    }

    Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        // LinkedHashMap keeps the groups in the order each entry id first appears, and records
        // that share a bizbillentryid end up in one list.
        Map<Long, List<DynamicObject>> grouped = new LinkedHashMap<>(taxRecords.size());
        for (DynamicObject taxRecord : taxRecords) {
            grouped.computeIfAbsent(taxRecord.getLong("bizbillentryid"), k -> new ArrayList<>(1)).add(taxRecord);
        }
        return grouped;
    }

    /**
     * An entry with records gets e_tax = the sum of their tradingtaxrentry tax, and e_taxrate when
     * they all share one rate; entries without records keep their values.
     */
    boolean processTaxAmounts(DynamicObject bill, String entryKey, Map<Long, List<DynamicObject>> groupedRecords) {
        boolean modified = false;
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            List<DynamicObject> taxRecords = groupedRecords.get(entry.getLong("id"));
            if (taxRecords == null || taxRecords.isEmpty()) {
                continue;
            }
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal taxRate = null;
            boolean oneRate = true;
            for (DynamicObject taxRecord : taxRecords) {
                for (DynamicObject taxEntry : taxRecord.getDynamicObjectCollection("tradingtaxrentry")) {
                    tax = tax.add(taxEntry.getBigDecimal("tax"));
                    BigDecimal rate = taxEntry.getBigDecimal("taxrate");
                    // oneRate stays true only while every rate compares equal to the one before
                    // it, so 0.13 and 0.130 count as the same rate. Example: rates 0.13, 0.13 and
                    // 0.09 leave oneRate false, so e_taxrate keeps its value while e_tax still
                    // becomes the sum.
                    oneRate = oneRate && (taxRate == null || taxRate.compareTo(rate) == 0);
                    taxRate = rate;
                }
            }
            // compareTo ignores scale, so 10.0 against 10.00 does not count as a change. If the
            // records have no tradingtaxrentry rows, tax stays zero and no rate is found, so e_tax
            // becomes 0 while e_taxrate stays as it was.
            if (entry.getBigDecimal("e_tax").compareTo(tax) != 0) {
                entry.set("e_tax", tax);
                modified = true;
            }
            if (taxRate != null && oneRate && entry.getBigDecimal("e_taxrate").compareTo(taxRate) != 0) {
                entry.set("e_taxrate", taxRate);
                modified = true;
            }
        }
        return modified;
    }

    /** e_recamount = e_amount + e_tax, the local amounts by the bill's rate, and the head totals. */
    void calculateAmounts(DynamicObject bill) {
        // Each slot of totals matches the same index in HEAD_TOTALS.
        BigDecimal[] totals = new BigDecimal[HEAD_TOTALS.length];
        Arrays.fill(totals, BigDecimal.ZERO);
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            BigDecimal amount = entry.getBigDecimal("e_amount");
            BigDecimal recAmount = amount.add(entry.getBigDecimal("e_tax"));
            entry.set("e_recamount", recAmount);
            entry.set("e_localamt", toLocal(bill, amount));
            entry.set("e_reclocalamt", toLocal(bill, recAmount));
            for (int i = 0; i < HEAD_TOTALS.length; i++) {
                // The totals are read back from the entry after it has been set, so the local
                // totals add up the rounded entry values rather than rounding the sum once.
                totals[i] = totals[i].add(entry.getBigDecimal(HEAD_TOTALS[i][1]));
            }
        }
        for (int i = 0; i < HEAD_TOTALS.length; i++) {
            bill.set(HEAD_TOTALS[i][0], totals[i]);
        }
    }

    /** Each balance = e_recamount less its written-back amount; the head balance sums the entries'. */
    void recalculateReverseWriteFields(DynamicObject bill) {
        BigDecimal headAmt = BigDecimal.ZERO;
        BigDecimal headLocalAmt = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            BigDecimal recAmount = entry.getBigDecimal("e_recamount");
            // Example: e_recamount 113 with e_verifiedamt 40 gives e_unverifyamt 73; every pair is
            // rebuilt from the same e_recamount.
            for (String[] balance : entryBalances) {
                entry.set(balance[1], recAmount.subtract(entry.getBigDecimal(balance[0])));
            }
            if (headBalance != null) {
                // Only the balance of the first pair feeds the head. Example at an exchange rate
                // of 1: e_reclocalamt 113 less a settled 40 adds 73 to headLocalAmt.
                headAmt = headAmt.add(entry.getBigDecimal(entryBalances[0][1]));
                // 本币余额 = 本币价税合计 - 已反写金额折本币，全部未反写时与本币价税合计一致
                headLocalAmt = headLocalAmt.add(entry.getBigDecimal("e_reclocalamt")
                        .subtract(toLocal(bill, entry.getBigDecimal(entryBalances[0][0]))));
            }
        }
        if (headBalance != null) {
            bill.set(headBalance, headAmt);
            bill.set(headLocalBalance, headLocalAmt);
        }
    }

    TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        // The head reverse-write keys come first, followed by the head totals. putSet skips any
        // key the object lacks, so a missing field is left out of the map instead of being stored
        // as null.
        List<String> headKeys = new ArrayList<>(Arrays.asList(getHeadReverseWriteFieldKeys()));
        for (String[] total : HEAD_TOTALS) {
            headKeys.add(total[0]);
        }
        putSet(bill, headKeys, fillBack.getHeadValues());
        List<String> entryKeys = new ArrayList<>(Arrays.asList(ENTRY_AMOUNT_KEYS));
        entryKeys.addAll(Arrays.asList(getEntryReverseWriteFieldKeys()));
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            // Entry values are keyed by entry id; if an id appears twice, the second entry writes
            // into the same map.
            putSet(entry, entryKeys, fillBack.getEntryValues().computeIfAbsent(entry.getLong("id"), k -> new HashMap<>()));
        }
        return fillBack;
    }

    /**
     * Takes the written-back amounts from sourceBill (entries by id) and recomputes billNew's
     * balances from them; recamount and the other amounts stay billNew's own.
     */
    void updateReverseWriteFieldsToDynamicObject(DynamicObject billNew, DynamicObject sourceBill) {
        Map<Long, DynamicObject> sourceEntries = new HashMap<>();
        for (DynamicObject sourceEntry : sourceBill.getDynamicObjectCollection(ENTRY)) {
            sourceEntries.put(sourceEntry.getLong("id"), sourceEntry);
        }
        for (DynamicObject entry : billNew.getDynamicObjectCollection(ENTRY)) {
            // Entries are matched by id. An entry of billNew with no counterpart keeps its own
            // written-back amounts, but its balances are still recomputed below.
            DynamicObject sourceEntry = sourceEntries.get(entry.getLong("id"));
            if (sourceEntry != null) {
                for (String[] balance : entryBalances) {
                    entry.set(balance[0], sourceEntry.get(balance[0]));
                }
            }
        }
        // The balances are rebuilt from billNew's own e_recamount. Example: e_recamount 100 with a
        // copied e_settledamt of 30 gives e_unsettleamt 70, whatever e_recamount the source bill
        // had.
        recalculateReverseWriteFields(billNew);
    }

    String[] getEntryReverseWriteFieldKeys() {
        // The pairs are flattened in order, so {{a, b}, {c, d}} gives [a, b, c, d].
        String[] keys = new String[entryBalances.length * 2];
        for (int i = 0; i < entryBalances.length; i++) {
            keys[2 * i] = entryBalances[i][0];
            keys[2 * i + 1] = entryBalances[i][1];
        }
        return keys;
    }

    String[] getHeadReverseWriteFieldKeys() {
        return headBalance == null ? new String[0] : new String[]{headBalance, headLocalBalance};
    }

    String[] getSelectorFieldKeys() {
        // The reverse-write keys are not included here; they come from their own getters.
        List<String> keys = new ArrayList<>(Arrays.asList(ENTRY, "e_amount"));
        keys.addAll(Arrays.asList(ENTRY_AMOUNT_KEYS));
        for (String[] total : HEAD_TOTALS) {
            keys.add(total[0]);
        }
        keys.addAll(Arrays.asList(RATE_KEYS));
        return keys.toArray(new String[0]);
    }

    /** 按报价方式折算本币：报价方式"1"为间接报价（除以汇率），否则乘以汇率；按本位币精度四舍五入 */
    private static BigDecimal toLocal(DynamicObject bill, BigDecimal amount) {
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        // A zero exchange rate is treated as 1, which keeps the division from failing and leaves
        // the amount unchanged apart from rounding. Example: with precision 2 and amount 100 at
        // rate 7, quotation "1" gives 14.29, and any other quotation gives 700.00.
        rate = rate.signum() == 0 ? BigDecimal.ONE : rate;
        // A base currency with no amtprecision falls back to DEFAULT_PRECISION.
        int precision = bill.get("basecurrency.amtprecision") == null ? DEFAULT_PRECISION
                : bill.getInt("basecurrency.amtprecision");
        if ("1".equals(bill.getString("quotation"))) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /** Copies the fields the object has into values. */
    private static void putSet(DynamicObject obj, List<String> keys, Map<String, Object> values) {
        for (String key : keys) {
            // Only properties the object has are copied, so one list of keys can serve bills that
            // lack the head balance fields.
            if (obj.containsProperty(key)) {
                values.put(key, obj.get(key));
            }
        }
    }
}
