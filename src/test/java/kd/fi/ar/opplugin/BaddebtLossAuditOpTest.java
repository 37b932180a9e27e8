/*
 * Audits bad-debt loss bills against one source financial receivable bill (id 1), whose balance is
 * 1000, and checks the settlement. It covers the loss bill's settled amounts, the source's
 * unsettled amounts on its header, detail row and plan rows, and the settle records written. Each
 * test reloads baddebtloss.json, so loss bills 101, 102 and 103 all start from the same source.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class BaddebtLossAuditOpTest {

    @Before
    public void setUp() {
        TestData.load("baddebtloss.json");
    }

    /**
     * Asserts that the audit succeeds, then returns the bill read back from the cache so its
     * settled fields can be checked.
     */
    private static DynamicObject audit(long lossBillId) {
        assertTrue(OperationServiceHelper.executeOperate("audit", "ar_baddebtlossbill", new Object[]{lossBillId}, null)
                .isSuccess());
        return BusinessDataServiceHelper.loadSingleFromCache(lossBillId, "ar_baddebtlossbill");
    }

    private static void assertAmt(String expected, DynamicObject obj, String field) {
        // Uses compareTo, not equals, so 300 matches 300.00.
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)));
    }

    private static DynamicObject row(DynamicObject bill, String entryKey, int index) {
        return bill.getDynamicObjectCollection(entryKey).get(index);
    }

    private static DynamicObject source() {
        return BusinessDataServiceHelper.loadSingleFromCache(1L, "ar_finarbill");
    }

    private static List<DynamicObject> records() {
        // With a null filter, every ar_settlerecord row is loaded.
        return Arrays.asList(BusinessDataServiceHelper.load("ar_settlerecord", "id", null));
    }

    @Test
    public void partLossSettlesRowsPlanAndHeader() {
        DynamicObject loss = audit(101L);
        assertEquals("C", loss.getString("billstatus"));
        assertEquals("settled", loss.getString("settlestatus"));
        assertAmt("0", loss, "unsettleamt");
        // Loss bill 101 settles its 300 in full on its single row.
        assertAmt("300", row(loss, "entry", 0), "e_settledamt");

        DynamicObject src = source();
        assertEquals("partsettle", src.getString("settlestatus"));
        // 1000 - 300 = 700 is left on the source's header and row.
        assertAmt("700", src, "unsettleamount");
        assertAmt("700", row(src, "entry", 0), "e_unsettleamt");
        // Plan row 0 shows 300 settled and 300 unsettled, so it held 600. Plan row 1 still shows
        // 400, so all 300 came from the first plan row.
        assertAmt("300", row(src, "planentity", 0), "unplansettleamt");
        assertAmt("300", row(src, "planentity", 0), "plansettledamt");
        assertAmt("400", row(src, "planentity", 1), "unplansettleamt");

        // one record: the plan rows follow the recorded entry row
        List<DynamicObject> recs = records();
        assertEquals(1, recs.size());
        DynamicObject rec = recs.get(0);
        assertEquals("baddebtsettle", rec.getString("settlerelation"));
        assertEquals("ar_baddebtlossbill", rec.getString("mainbilltype"));
        assertEquals(101L, rec.getLong("mainbillid"));
        // The main side is the loss bill's row 111; the assistant side is the source's row 11.
        assertEquals(111L, rec.getLong("mainbillentryid"));
        assertEquals("ar_finarbill", rec.getString("asstbilltype"));
        assertEquals(1L, rec.getLong("asstbillid"));
        assertEquals(11L, rec.getLong("asstbillentryid"));
        assertAmt("300", rec, "settleamt");
        assertEquals("auto", rec.getString("settletype"));
        assertEquals(100L, rec.getLong("org.id"));
        assertEquals("C", rec.getString("billstatus"));
        assertEquals("bankrupt", rec.getString("baddebtcause"));
    }

    @Test
    public void lossOfWholeBalanceSettlesSource() {
        audit(102L);
        DynamicObject src = source();
        // Settling the whole 1000 leaves nothing, so the source turns settled.
        assertEquals("settled", src.getString("settlestatus"));
        assertAmt("0", src, "unsettleamount");
        assertAmt("1000", row(src, "entry", 0), "e_settledamt");
        assertEquals(1, records().size());
    }

    @Test
    public void lossLargerThanBalanceSettlesNoMore() {
        DynamicObject loss = audit(103L);
        DynamicObject src = source();
        assertEquals("settled", src.getString("settlestatus"));
        assertAmt("0", row(src, "entry", 0), "e_unsettleamt");
        assertAmt("1000", row(src, "entry", 0), "e_settledamt");
        // Plan row 1 settles its full 400 too, so both plan rows are used up.
        assertAmt("400", row(src, "planentity", 1), "plansettledamt");
        // its plan rows settle in full; the header follows the detail row
        assertEquals("partsettle", loss.getString("settlestatus"));
        // The loss bill settles only the 1000 the source had, so 200 of its own amount stays
        // unsettled.
        assertAmt("200", loss, "unsettleamt");
        assertAmt("200", row(loss, "entry", 0), "e_unsettleamt");
        // a second audit finds nothing left on the source and writes nothing
        audit(103L);
        assertEquals(1, records().size());
        // The second audit changes nothing: still 200 unsettled and still one record.
        assertAmt("200", BusinessDataServiceHelper.loadSingleFromCache(103L, "ar_baddebtlossbill"), "unsettleamt");
    }
}
