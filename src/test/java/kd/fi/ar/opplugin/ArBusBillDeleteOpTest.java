/*
 * Deletes ar_busbill records and checks what goes with them: reserve bills, journals, reversal
 * flags and dedup records. The dedup record goes only while the pushArBusBillOnlyOnce system
 * property is true.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class ArBusBillDeleteOpTest {

    @Before
    public void setUp() {
        TestData.load("busbill-delete.json");
    }

    @After
    public void tearDown() {
        // Clears the JVM-wide switch so one test's setting cannot reach the next test.
        System.clearProperty("pushArBusBillOnlyOnce");
    }

    /**
     * The Long ids go straight to executeOperate as the pk array; the method returns only whether
     * the whole operation succeeded.
     */
    private static boolean delete(Long... ids) {
        return OperationServiceHelper.executeOperate("delete", "ar_busbill", ids, null).isSuccess();
    }

    @Test
    public void deleteRemovesLinkedRecordsAndFreesReserveBills() {
        System.setProperty("pushArBusBillOnlyOnce", "true");
        assertTrue(delete(1L, 2L, 3L, 5L));

        // the period-end bill's reserve bill and journal go, another bill type's journal stays
        assertNull(DataStore.find("ar_baddebtreservebill", 11L));
        assertNull(DataStore.find("ar_journal", 21L));
        assertNotNull(DataStore.find("ar_journal", 22L));
        assertNull(DataStore.find("ar_deduprecord", 31L));
        // bill 4 is no longer reversed; bill 6 still is, by bill 7
        assertFalse(DataStore.find("ar_baddebtreservebill", 14L).getBoolean("isreversed"));
        assertTrue(DataStore.find("ar_baddebtreservebill", 16L).getBoolean("isreversed"));
    }

    @Test
    public void deleteKeepsDedupRecordWhenSwitchIsOff() {
        // The switch is not set here, so dedup record 31 survives the deletion of bill 2.
        assertTrue(delete(2L));

        assertNull(DataStore.find("ar_busbill", 2L));
        assertNotNull(DataStore.find("ar_deduprecord", 31L));
    }
}
