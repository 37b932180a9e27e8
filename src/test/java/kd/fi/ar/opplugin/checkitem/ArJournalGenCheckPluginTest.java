/*
 * Tests the AR journal-generation check by loading one fixture and running the plugin for a single
 * organization over March 2026. Organization 100 must pass with no view to open. Organization 200
 * must fail with a count summary, a per-bill detail message and a query filter for opening the
 * journal list on the faulty rows.
 */
package kd.fi.ar.opplugin.checkitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.host.Values;
import kd.fi.ar.TestData;

public class ArJournalGenCheckPluginTest {

    /**
     * Reloads the fixture on every call, so each test starts from the same data; the range runs
     * from the first to the last day of March, so a journal dated in April falls outside it.
     */
    private static CheckResult check(long orgId) throws Throwable {
        TestData.load("journalcheck.json");
        return new ArJournalGenCheckPlugin().execute(new CheckContext(orgId, Values.toDate("2026-03-01"), Values.toDate("2026-03-31")));
    }

    @Test
    public void passesWhenEveryAuditedBillHasOneMatchingJournal() throws Throwable {
        CheckResult result = check(100L);
        assertTrue(result.isSuccess());
        // A passing check names no view, so there is nothing to open.
        assertNull(result.getOnlineViewId());
    }

    @Test
    public void reportsMissingDuplicateAndLaterDatedJournals() throws Throwable {
        CheckResult result = check(200L);
        assertFalse(result.isSuccess());
        // On failure the result points at the journal list, and the query parameters below filter
        // that list.
        assertEquals("ar_journal", result.getOnlineViewId());
        // FIN-6 of 2026-03-31 has its journal on 2026-04-01, outside the range
        assertEquals("[AR010] 应收流水生成检查未通过: 1条流水缺失, 1条流水重复, 1条日期不一致", result.getMessages().get(0));
        // Only the start and end of the detail message are pinned; the text between them is not
        // checked.
        assertTrue(result.getMessages().get(1).startsWith("流水缺失: ar_finarbill(FIN-3); 日期不一致: ar_finarbill(FIN-6) "));
        assertTrue(result.getMessages().get(1).endsWith("; 流水重复: ar_busbill(BUS-5); "));
        // the duplicate and the later-dated journal by journal id OR the bill without a journal by its id
        assertEquals("{\"or\":[{\"property\":\"id\",\"cp\":\"in\",\"value\":[105,104]},"
                + "{\"property\":\"sourcebillid\",\"cp\":\"in\",\"value\":[3]}]}", result.getOnlineQueryParams());
    }
}
