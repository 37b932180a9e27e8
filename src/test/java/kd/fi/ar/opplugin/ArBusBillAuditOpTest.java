/*
 * Audits ar_busbill records from busbill-audit.json, which is reloaded before each test. Accepted
 * bills get status C and a book date. A bill dated before the current period is refused, and so is
 * a bill that is no longer submitted; each gets one error. Auditing a reversal bill writes negated
 * trading-tax records, plus a pointer to them.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class ArBusBillAuditOpTest {

    @Before
    public void setUp() {
        TestData.load("busbill-audit.json");
    }

    private static DynamicObject bill(long id) {
        return DataStore.find("ar_busbill", id);
    }

    @Test
    public void auditSetsBookDatesAndRejectsChangedAndEarlyBills() {
        OperationResult result = OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{1L, 2L, 3L, 4L, 5L}, null);

        // One refused bill fails the whole result, yet bills 1 and 5 are still audited.
        assertFalse(result.isSuccess());
        // the write-off bill takes its source financial bill's book date, the plain one its business date
        assertEquals("C", bill(1).getString("billstatus"));
        assertEquals("2026-11-20", Values.toText(bill(1).getDate("bookdate")));
        assertEquals("2026-11-06", Values.toText(bill(2).getDate("bookdate")));
        // a period-end bill is not held to the current period
        assertEquals("C", bill(5).getString("billstatus"));
        assertEquals(Collections.singletonList("单据B3的记账日期早于当前期间，不能审核或反审核。"), TestData.errors(result, 3L));
        // The refused bill keeps status B.
        assertEquals("B", bill(3).getString("billstatus"));
        assertEquals(Collections.singletonList("单据B4的数据已变化，不是已提交状态，不能审核。"), TestData.errors(result, 4L));
    }

    @Test
    public void auditOfReversalBillAddsNegatedTaxRecords() {
        assertTrue(OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{6L}, null).isSuccess());

        // Selects the tax records whose bizbillid is bill 6; exactly one is expected, for entry
        // 61.
        List<DynamicObject> records = DataStore.select("msbd_tradingtaxrecord",
                new QFilter[]{new QFilter("bizbillid", "=", 6L)}, null, -1);
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(61L, record.getLong("bizbillentryid"));
        DynamicObject taxEntry = record.getDynamicObjectCollection("tradingtaxrentry").get(0);
        // Both the tax and the deductible tax carry -13.
        assertEquals(-13, taxEntry.getBigDecimal("tax").intValue());
        assertEquals(-13, taxEntry.getBigDecimal("deductibletax").intValue());
        assertEquals(61L, taxEntry.getLong("bizbillentryid_e"));
        // Record 80 still holds its positive 13, so the negation lands in a new record instead of
        // changing the old one.
        assertEquals(13, DataStore.find("msbd_tradingtaxrecord", 80L).getDynamicObjectCollection("tradingtaxrentry")
                .get(0).getBigDecimal("tax").intValue());
        // A pointer row links bill 6 to the new record's pk.
        assertEquals(1, DataStore.select("msbd_tradingtaxpointer", new QFilter[]{new QFilter("bizbillid", "=", 6L),
                new QFilter("taxrecordid", "=", record.getPkValue())}, null, -1).size());
    }
}
