/*
 * Tests the trading-tax operations on receivable bills: tax fill-back on business and financial
 * bills, upgrading sub-entries into tax records, and delete. Each test reloads taxc.json, runs an
 * operation by key and entity through the operation service, then reads bills back from cache or
 * loads tax records and pointers by the bill id they carry. Several bills go into one run, so
 * per-bill errors and untouched bills can be checked side by side.
 */
package kd.fi.ar.opplugin.taxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class TradingTaxJobsTest {

    @Before
    public void setUp() {
        TestData.load("taxc.json");
    }

    /**
     * Runs the operation on the given bill ids with no operation option.
     */
    private static OperationResult run(String opKey, String entity, Object... pks) {
        return OperationServiceHelper.executeOperate(opKey, entity, pks, null);
    }

    private static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /**
     * Compares by value so scale is ignored; the failure message shows the actual amount.
     */
    private static void assertAmount(String expected, DynamicObject obj, String key) {
        BigDecimal actual = obj.getBigDecimal(key);
        assertEquals(key + " = " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    /**
     * Loads only the id of each record whose bizbillid matches, which is enough to count or link
     * them.
     */
    private static DynamicObject[] ofBill(String entity, long billId) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("bizbillid", "=", billId)});
    }

    @Test
    public void busBillFillBackRecalculatesTheTaxedEntryAndRejectsAnAuditedBill() {
        // Bill 2 is rejected while bill 1 in the same run is still processed, so errors are read
        // per bill.
        OperationResult result = run("taxfillback", "ar_busbill", 1L, 2L);

        assertEquals(Collections.singletonList("单据已审核，不能回填交易税金。"), TestData.errors(result, 2L));
        assertTrue(TestData.errors(result, 1L).isEmpty());
        DynamicObject bus = bill("ar_busbill", 1L);
        DynamicObject taxed = bus.getDynamicObjectCollection("entry").get(0);
        assertAmount("9", taxed, "e_tax");
        assertAmount("9", taxed, "e_taxrate");
        assertAmount("109", taxed, "e_recamount");
        // Local amounts are twice the entry amounts in both rows: 218 for 109 and 452 for 226.
        assertAmount("218", taxed, "e_reclocalamt");
        // the verified amount stays, its balance follows the new amount
        assertAmount("59", taxed, "e_unverifyamt");
        DynamicObject other = bus.getDynamicObjectCollection("entry").get(1);
        assertAmount("26", other, "e_tax");
        assertAmount("226", other, "e_recamount");
        assertAmount("452", other, "e_reclocalamt");
        // The header total is the sum of the entry totals, 109 + 226 = 335, and the header tax is
        // 9 + 26 = 35.
        assertAmount("335", bus, "recamount");
        assertAmount("35", bus, "tax");
        // The rejected bill keeps its tax of 13.
        assertAmount("13", bill("ar_busbill", 2L).getDynamicObjectCollection("entry").get(0), "e_tax");
    }

    @Test
    public void finBillFillBackResplitsThePlanOnlyWhenRecAmountChanges() {
        assertTrue(run("taxfillback", "ar_finarbill", 3L, 4L).isSuccess());

        DynamicObject fin = bill("ar_finarbill", 3L);
        // The new total 345 equals the two plan amounts, 119 + 226.
        assertAmount("345", fin, "recamount");
        assertAmount("13", fin.getDynamicObjectCollection("entry").get(0), "e_settledamt");
        // The unsettled amount is the total less the settled 13, 345 − 13 = 332; the local figure
        // 166 is half of that.
        assertAmount("332", fin, "unsettleamount");
        assertAmount("166", fin, "unsettlelocalamt");
        DynamicObjectCollection plan = fin.getDynamicObjectCollection("planentity");
        assertEquals(2, plan.size());
        // entries 31 and 33 share dimension 1; entry 32 has none and counts as 0
        assertEquals(1L, plan.get(0).getLong("p_splitdimensionid"));
        assertAmount("119", plan.get(0), "planpricetax");
        assertAmount("59.50", plan.get(0), "planpricetaxloc");
        // The rates are the shares of 345: 119 / 345 gives 34.49 and 226 / 345 gives 65.51, which
        // together make 100.
        assertAmount("34.49", plan.get(0), "p_recrate");
        assertEquals(0L, plan.get(1).getLong("p_splitdimensionid"));
        assertAmount("226", plan.get(1), "unplanlockamt");
        assertAmount("65.51", plan.get(1), "p_recrate");
        // The plan row with dimension 0 gets settle type 9 and the bill's due date.
        assertEquals(9L, plan.get(1).getLong("plansettletype"));
        assertEquals(fin.getDate("duedate"), plan.get(1).getDate("planduedate"));

        // Bill 4's plan keeps its single row 401, and the lock amount is never set on it, so its
        // plan was not re-split.
        DynamicObjectCollection untouched = bill("ar_finarbill", 4L).getDynamicObjectCollection("planentity");
        assertEquals(1, untouched.size());
        assertEquals(401L, untouched.get(0).getLong("id"));
        assertNull(untouched.get(0).get("unplanlockamt"));
    }

    @Test
    public void upgradeTurnsSubEntriesIntoRecordsOnce() {
        assertTrue(run("taxupgrade", "ar_finarbill", 5L).isSuccess());
        // Running the upgrade a second time must not add records or pointers.
        assertTrue(run("taxupgrade", "ar_finarbill", 5L).isSuccess());

        DynamicObject[] records = ofBill("msbd_tradingtaxrecord", 5L);
        assertEquals(1, records.length);
        // The record is bound to entry 51 of bill 5.
        assertEquals(51L, records[0].getLong("bizbillentryid"));
        DynamicObjectCollection taxEntries = records[0].getDynamicObjectCollection("tradingtaxrentry");
        assertEquals(1, taxEntries.size());
        assertAmount("13", taxEntries.get(0), "tax");
        // Reads the category id through the dotted path into the referenced category.
        assertEquals(6L, taxEntries.get(0).getLong("taxcategory.id"));
        DynamicObject[] pointers = ofBill("msbd_tradingtaxpointer", 5L);
        assertEquals(1, pointers.length);
        // The pointer links to the record created for the same bill.
        assertEquals(records[0].getLong("id"), pointers[0].getLong("taxrecordid"));
    }

    @Test
    public void deleteRemovesTheDeletedBillsRecordsOnly() {
        // Deletes bills 3 and 5; bill 4 is not in the run.
        assertTrue(run("delete", "ar_finarbill", 3L, 5L).isSuccess());

        assertNull(bill("ar_finarbill", 3L));
        assertEquals(0, ofBill("msbd_tradingtaxrecord", 3L).length);
        assertEquals(0, ofBill("msbd_tradingtaxpointer", 3L).length);
        // Bill 4's record and pointer survive the delete.
        assertEquals(1, ofBill("msbd_tradingtaxrecord", 4L).length);
        assertEquals(1, ofBill("msbd_tradingtaxpointer", 4L).length);
    }
}
