package kd.fi.ar.opplugin.baddebtnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class CancelAccrualOpTest {

    @Test
    public void cancelsTheLatestPeriodAndRefusesAnEarlierOne() {
        TestData.load("cancelaccrual.json");
        OperationResult result = OperationServiceHelper.executeOperate("cancelaccrual", "ar_baddebtaccrue", new Object[]{1L, 2L, 4L}, null);

        // 2026-01 is before the current period 2026-02 and before the latest accrued one
        assertEquals(Collections.singletonList("组织：Org A，期间：2026-01。已结账期间下的坏账准备单不可取消。反计提要按期间从后往前依次取消。"),
                TestData.errors(result, 1L));
        assertEquals("1", DataStore.find("ar_baddebtaccrue", 1L).getString("accrualstatus"));
        assertEquals(11L, DataStore.find("ar_baddebtpreparebill", 11L).getLong("id"));
        // 2026-02: its bill is deleted, its status reset, and the org's latest row (2026-03) deleted
        assertEquals(Collections.emptyList(), TestData.errors(result, 2L));
        assertNull(DataStore.find("ar_baddebtpreparebill", 12L));
        assertEquals("0", DataStore.find("ar_baddebtaccrue", 2L).getString("accrualstatus"));
        assertNull(DataStore.find("ar_baddebtaccrue", 3L));
        // Org B's opening-period record beside them is reset and keeps its row
        assertEquals("0", DataStore.find("ar_baddebtaccrue", 4L).getString("accrualstatus"));
    }
}
