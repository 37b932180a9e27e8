/*
 * Tests that saving a business or financial receivable bill rebuilds the tax sub-entries under
 * each entry row. Each test runs the save operation, reloads the bill from cache and checks the
 * first entry row's sub-rows field by field, while the second row must have none. The fixture is
 * reloaded before each test, so each save starts from the same data.
 */
package kd.fi.ar.opplugin.taxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class EntryToSubEntryOpTest {

    @Before
    public void setUp() {
        TestData.load("subentry.json");
    }

    /**
     * Reads the bill by id from cache, then takes the sub-entry collection of the entry row at the
     * given index.
     */
    private static DynamicObjectCollection subEntries(String entity, long billId, int row) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, entity);
        return bill.getDynamicObjectCollection("entry").get(row).getDynamicObjectCollection("subentryentity");
    }

    @Test
    public void busBillSaveRebuildsOneTaxRowPerTaxedEntry() {
        assertTrue(OperationServiceHelper.executeOperate("save", "ar_busbill", new Object[]{1L}, null).isSuccess());

        DynamicObjectCollection rows = subEntries("ar_busbill", 1L, 0);
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // The rebuilt sub-row must carry id 11.
        assertEquals(11L, row.getLong("id"));
        // compareTo is used instead of equals so a differing scale, such as 13 against 13.00, does
        // not fail the check.
        assertEquals(0, new BigDecimal("13").compareTo(row.getBigDecimal("s_tax")));
        assertEquals(0, new BigDecimal("-13").compareTo(row.getBigDecimal("s_taxrate")));
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("s_taxbase")));
        // a negative rate flips the deductible tax
        assertEquals(0, new BigDecimal("-13").compareTo(row.getBigDecimal("s_deductible")));
        // With the whole tax counted as deductible, the non-deductible part must be zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("s_nondeductible")));
        assertEquals(7L, row.getLong("s_taxrateid"));
        assertEquals(8L, row.getLong("s_taxcode"));
        // The second entry row must end with no sub-rows at all.
        assertTrue(subEntries("ar_busbill", 1L, 1).isEmpty());
    }

    @Test
    public void finBillSaveWritesNoTaxBase() {
        assertTrue(OperationServiceHelper.executeOperate("save", "ar_finarbill", new Object[]{2L}, null).isSuccess());

        DynamicObjectCollection rows = subEntries("ar_finarbill", 2L, 0);
        assertEquals(1, rows.size());
        // A financial bill's sub-row still gets its deductible tax, here 6.
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("s_deductible")));
        // Checks that the key is absent, not merely null, so the financial bill must not write a
        // tax base at all.
        assertFalse(rows.get(0).containsProperty("s_taxbase"));
        assertTrue(subEntries("ar_finarbill", 2L, 1).isEmpty());
    }
}
