/*
 * Runs anticlose on three ar_closeperiod records in one call and checks the outcome for each org.
 * Org A moves its current period back, loses its later close records, balances and adjustment
 * bills, and gets one reverse-close log. The other two each report exactly one error, and org C
 * keeps period 5.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class AntiClosePeriodOpTest {

    /**
     * Returns the primary keys of every row of an entity in the store's row order; the list
     * equality checks below depend on that order.
     */
    private static List<Object> ids(String entity) {
        return DataStore.rows(entity).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Reads the current period id through the curperiod reference of an ar_init row.
     */
    private static long curPeriod(long initId) {
        return DataStore.find("ar_init", initId).getLong("curperiod.id");
    }

    @Test
    public void reverseCloseMovesOneOrgBackAndReportsTheOthers() {
        TestData.load("anticlose.json");
        OperationResult result = OperationServiceHelper.executeOperate("anticlose", "ar_closeperiod", new Object[]{1L, 2L, 3L}, null);

        // The result fails because two orgs are refused, yet org A's reversal is still carried
        // out.
        assertFalse(result.isSuccess());
        // org A: 5 -> 3; what was closed after 2026-02-28 and the adjustments of periods 5 and 4 are gone
        assertTrue(TestData.errors(result, 11L).isEmpty());
        assertEquals(3L, curPeriod(11L));
        assertEquals(Arrays.asList(21L, 24L), ids("ar_closerecord"));
        assertEquals(Arrays.asList(31L, 33L), ids("ar_balance"));
        assertEquals(Arrays.asList(41L, 44L), ids("ar_adjexchbill"));
        // Exactly one reverse-close log, written for org A's org 100 and target period 3.
        assertEquals(1, DataStore.rows("ar_reversecloserecord").size());
        DynamicObject log = DataStore.rows("ar_reversecloserecord").iterator().next();
        assertEquals(100L, log.getLong("org.id"));
        assertEquals(3L, log.getLong("period.id"));
        // org B: the target is its current period
        assertEquals(Collections.singletonList("Org B反结期间为当前期间，不需要反结。\n"), TestData.errors(result, 12L));
        // org C: the target begins on its migration control date
        assertEquals(Collections.singletonList("ar prohibit close period from eas date control"), TestData.errors(result, 13L));
        assertEquals(5L, curPeriod(13L));
    }
}
