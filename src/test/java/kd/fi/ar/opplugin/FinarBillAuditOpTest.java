/*
 * Audits ar_finarbill records from finaudit.json, reloaded before each test, and checks the
 * settlement the audit triggers. This covers automatic settle records against pre-receipts,
 * collection bills and an adjustment bill's source, and the unsettled amounts left on detail and
 * plan rows. It also covers premium hold-back and the premium bill pushed from it, the reversal
 * business bill, and a failure that refuses a whole batch when a pre-receipt is short. Settle
 * records are compared as compact strings built by records.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class FinarBillAuditOpTest {

    @Before
    public void setUp() {
        TestData.load("finaudit.json");
    }

    /**
     * Returns the whole result so tests can check either success or the message of a refused
     * batch.
     */
    private static OperationResult audit(Object... ids) {
        return OperationServiceHelper.executeOperate("audit", "ar_finarbill", ids, null);
    }

    private static DynamicObject bill(String entity, long id) {
        return DataStore.find(entity, id);
    }

    private static DynamicObject row(String entity, long id, String entryKey, int index) {
        return bill(entity, id).getDynamicObjectCollection(entryKey).get(index);
    }

    private static void assertAmt(String expected, DynamicObject obj, String field) {
        // The field name becomes the assertion message, and compareTo ignores scale.
        assertEquals(field, 0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)));
    }

    /** mainbillid:mainbillentryid-asstbillid:asstbillentryid=settleamt of the automatic settle records of a relation. */
    private static List<String> records(String relation) {
        // Keeps only automatic records of one relation, with id passed as the order.
        // stripTrailingZeros with toPlainString turns 200.00 into 200, so the strings compare
        // exactly.
        return DataStore.select("ar_settlerecord", new QFilter[] {new QFilter("settlerelation", "=", relation),
                new QFilter("settletype", "=", "auto")}, "id", -1)
                .stream().map(r -> r.getLong("mainbillid") + ":" + r.getLong("mainbillentryid") + "-" + r.getLong("asstbillid")
                        + ":" + r.getLong("asstbillentryid") + "=" + r.getBigDecimal("settleamt").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    public void settlesByPreReceiptRowsByCoreBillAndZeroBills() {
        // Three bills in one audit: bill 1 against a pre-receipt, bill 2 against a collection
        // bill, and bill 3, which settles with no record.
        assertTrue(audit(1L, 2L, 3L).isSuccess());
        // 600 of the pre-receipt taken from its rows in order; the core bill row from the same customer's collection bill
        assertEquals(Arrays.asList("1:11-61:611=200", "1:11-61:612=400", "2:21-72:721=500"), records("recsettle"));
        // Bill 1's row had 1000: 200 + 400 = 600 is taken and 400 is left, so the bill is part
        // settled.
        assertAmt("400", row("ar_finarbill", 1, "entry", 0), "e_unsettleamt");
        assertEquals("partsettle", bill("ar_finarbill", 1).getString("settlestatus"));
        // Pre-receipt 61's second row had 500; taking 400 leaves 100.
        assertAmt("100", row("ar_receivedbill", 61, "entry", 1), "e_unsettledamt");
        assertEquals("settled", bill("ar_finarbill", 2).getString("settlestatus"));
        assertAmt("0", row("ar_finarbill", 2, "planentity", 0), "unplansettleamt");
        // Collection bill 72 had 800; taking 500 leaves 300.
        assertAmt("300", row("cas_recbill", 72, "entry", 0), "e_unsettledamt");
        assertAmt("100", row("ar_receivedbill", 62, "entry", 0), "e_unsettledamt");
        assertEquals("settled", bill("ar_finarbill", 3).getString("settlestatus"));
    }

    @Test
    public void preReceiptSettlementMovesDetailAndPlanRowsUnderEitherSettleParameter() {
        assertTrue(audit(8L, 9L).isSuccess());
        // settle parameter 1: the detail rows settle 700, the plan row follows
        assertEquals(Arrays.asList("8:801-65:651=600", "8:802-65:651=100", "9:903-66:661=900"), records("recsettle"));
        // Bill 8 settles 600 + 100 = 700, leaving 300 on row 2, on the plan row and on the header.
        assertAmt("300", row("ar_finarbill", 8, "entry", 1), "e_unsettleamt");
        assertAmt("300", row("ar_finarbill", 8, "planentity", 0), "unplansettleamt");
        assertAmt("300", bill("ar_finarbill", 8), "unsettleamount");
        // settle parameter 2 (org 200): the plan row settles 900, the detail rows follow in order
        assertAmt("100", row("ar_finarbill", 9, "planentity", 0), "unplansettleamt");
        // Bill 9's plan takes 900 of 1000; the detail rows follow in order, clearing row 1 and
        // leaving 100 on row 2.
        assertAmt("0", row("ar_finarbill", 9, "entry", 0), "e_unsettleamt");
        assertAmt("100", row("ar_finarbill", 9, "entry", 1), "e_unsettleamt");
        assertAmt("100", bill("ar_finarbill", 9), "unsettleamount");
        assertEquals("partsettle", bill("ar_finarbill", 9).getString("settlestatus"));
        // a preentry row naming its source row settles against it, though the row is of org 100 and the bill of org 200
        assertTrue(audit(13L).isSuccess());
        // Index 3 is the fourth record, after the three written for bills 8 and 9.
        assertEquals("13:1303-71:711=100", records("recsettle").get(3));
    }

    @Test
    public void adjustmentBillSplitsItsPlanOnItsSourceAndSettlesAgainstIt() {
        assertTrue(audit(4L).isSuccess());
        List<DynamicObject> plans = bill("ar_finarbill", 4).getDynamicObjectCollection("planentity");
        // The single plan is split by source entry into -300 for 403 and -200 for 405; these add
        // up to the -500 settled against bill 40.
        assertEquals(2, plans.size());
        assertEquals(403L, plans.get(0).getLong("p_sourcebillentryid"));
        assertAmt("-300", plans.get(0), "planpricetax");
        assertEquals(405L, plans.get(1).getLong("p_sourcebillentryid"));
        assertAmt("-200", plans.get(1), "planpricetax");
        assertEquals("settled", bill("ar_finarbill", 4).getString("settlestatus"));
        assertEquals(Collections.singletonList("4:41-40:401=-500"), records("adjustsettle"));
        assertAmt("100", row("ar_finarbill", 40, "entry", 0), "e_unsettleamt");
        // Source plan row 0 is cleared while row 1 keeps 100, so bill 40 stays part settled.
        assertAmt("0", row("ar_finarbill", 40, "planentity", 0), "unplansettleamt");
        assertAmt("100", row("ar_finarbill", 40, "planentity", 1), "unplansettleamt");
        assertEquals("partsettle", bill("ar_finarbill", 40).getString("settlestatus"));

    }

    @Test
    public void premiumIsHeldBackFromSettlementAndPushedOnce() {
        assertTrue(audit(6L).isSuccess());
        // the pre-receipt takes all but the premium, held back on the last row; the lock is released afterwards
        assertEquals(Arrays.asList("6:61-63:631=600", "6:64-63:631=300"), records("recsettle"));
        // 600 + 300 = 900 is settled through the pre-receipt; the 100 premium stays unsettled on
        // the second row.
        assertAmt("100", row("ar_finarbill", 6, "entry", 1), "e_unsettleamt");
        assertAmt("0", row("ar_finarbill", 6, "entry", 1), "e_lockedamt");
        assertAmt("1000", row("ar_finarbill", 6, "planentity", 0), "unplanlockamt");
        assertAmt("100", row("ar_finarbill", 6, "planentity", 0), "unplansettleamt");
        List<DynamicObject> premBills = DataStore.select("ar_finarbill",
                new QFilter[] {new QFilter("ispremium", "=", true)}, null, -1);
        assertEquals(1, premBills.size());
        DynamicObject premBill = premBills.get(0);
        // The premium bill carries -100, the held-back amount, and points back to entry 64 and
        // plan entry 62.
        assertAmt("-100", premBill, "recamount");
        assertEquals(64L, premBill.getDynamicObjectCollection("entry").get(0).getLong("e_srcentryid"));
        assertEquals(62L, premBill.getDynamicObjectCollection("planentity").get(0).getLong("p_sourcebillentryid"));
        // Settle record 9 is still submitted after the first audit.
        assertEquals("B", bill("ar_settlerecord", 9).getString("billstatus"));

        // audited again: the submitted settle record of the now part-settled bill is audited, no second premium bill
        bill("ar_finarbill", 6).set("billstatus", "B");
        assertTrue(audit(6L).isSuccess());
        assertEquals("C", bill("ar_settlerecord", 9).getString("billstatus"));
        assertEquals(1, DataStore.select("ar_finarbill", new QFilter[] {new QFilter("ispremium", "=", true)}, null, -1).size());

        // the premium bill's own audit settles it against the bill's premium part
        premBill.set("billstatus", "B");
        DataStore.save(premBill);
        // Auditing the premium bill settles its -100 against the 100 left on bill 6, which clears
        // both bills.
        assertTrue(audit(premBill.getPkValue()).isSuccess());
        assertEquals("settled", bill("ar_finarbill", premBill.getLong("id")).getString("settlestatus"));
        assertEquals("settled", bill("ar_finarbill", 6).getString("settlestatus"));
        assertAmt("0", row("ar_finarbill", 6, "planentity", 0), "unplansettleamt");
        assertEquals(1, records("premiumsettle").size());
    }

    @Test
    public void billFromBusinessBillGetsAuditedReversalOnItsBookDate() {
        // Bill 7 came from business bill 81. Its audit creates one reversal business bill that is
        // already audited, is flagged writeoffbusiness, holds -500 on the copy of entry 811 and
        // takes bill 7's book date.
        assertTrue(audit(7L).isSuccess());
        List<DynamicObject> reversals = DataStore.select("ar_busbill",
                new QFilter[] {new QFilter("srcfinbillid", "=", 7L)}, null, -1);
        assertEquals(1, reversals.size());
        DynamicObject reversal = reversals.get(0);
        assertEquals("C", reversal.getString("billstatus"));
        assertTrue(reversal.getBoolean("writeoffbusiness"));
        assertEquals(81L, reversal.getLong("sourcebillid"));
        assertEquals("2026-11-20", Values.toText(reversal.getDate("bookdate")));
        assertAmt("-500", reversal.getDynamicObjectCollection("entry").get(0), "e_recamount");
        assertEquals(811L, reversal.getDynamicObjectCollection("entry").get(0).getLong("e_srcentryid"));
    }

    @Test
    public void preReceiptShortOfMoneyFailsTheAuditAndSavesNothing() {
        // On failure nothing is saved: the status stays B, the book date stays empty and only one
        // settle record exists.
        OperationResult result = audit(5L);
        assertFalse(result.isSuccess());
        assertEquals("财务应收单“AR-5”第1行关联的预收款单“REC-71”未结算金额不足，请修改。", result.getMessage());
        assertEquals("B", bill("ar_finarbill", 5).getString("billstatus"));
        assertEquals(null, bill("ar_finarbill", 5).get("bookdate"));
        assertEquals(1, DataStore.rows("ar_settlerecord").size());

        // 900 taken from RE-67's rows in order (800 + 100) leaves 400 of its 1300 for AR-11's 500
        result = audit(10L, 11L);
        assertEquals("财务应收单“AR-11”第1行关联的预收款单“RE-67”未结算金额不足，请修改。", result.getMessage());
        // Bill 10 is not audited either, because the whole batch is refused.
        assertEquals("B", bill("ar_finarbill", 10).getString("billstatus"));

        // RE-66 holds money of org 200 only, none of AR-12's org 100
        assertEquals("财务应收单“AR-12”第1行关联的预收款单“RE-66”未结算金额不足，请修改。", audit(12L).getMessage());
    }
}
