package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

/** What the financial receivable audit decides before settlement: its checks and the adjustment-bill split. */
public class FinarBillAuditChecksTest {

    @Test
    public void auditChecksRejectBillsBeforeTheTransaction() {
        TestData.load("finarbill-audit-checks.json");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "ar_finarbill",
                new Object[]{1L, 2L, 3L, 4L, 5L, 6L}, null);

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("单据头金额与明细行金额合计不一致，请检查。", "收款计划的应收金额合计与单据头应收金额不一致，请检查。"),
                TestData.errors(result, 1L));
        // an existing pre-receipt passes, a zero row is not looked at, the total is compared by size
        assertEquals(Arrays.asList("预收票据第2行关联的单据PRE-99不存在，请检查。", "预收票据的结算金额合计超过了单据金额，请检查。"),
                TestData.errors(result, 2L));
        assertEquals(Arrays.asList("套件编号G1的套件序号1重复，请检查。", "第3行有套件序号但没有套件编号，请检查。"),
                TestData.errors(result, 3L));
        assertEquals(Collections.singletonList("质保金金额需与应收金额方向一致。"), TestData.errors(result, 4L));
        assertEquals(Collections.singletonList("质保金金额不能大于应收金额。"), TestData.errors(result, 5L));
        assertEquals(Arrays.asList("第1行的数量超过了暂估应收单BUS-8对应行的数量。", "第2行的应收金额超过了暂估应收单BUS-8对应行的价税合计。"),
                TestData.errors(result, 6L));
        for (long id = 1; id <= 6; id++) {
            DynamicObject bill = DataStore.find("ar_finarbill", id);
            assertEquals("B", bill.getString("billstatus"));
            assertNull(bill.get("bookdate"));
        }
    }

    @Test
    public void adjustmentBillThatOverdrawsItsSourceDimensionIsRefused() {
        TestData.load("finarbill-audit-adjust.json");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{21L}, null);

        assertFalse(result.isSuccess());
        // 250 on the source's dimension 0, which has 200 unlocked; the receipt dimension's material
        // mapping split the bill into two plan rows, both named
        assertEquals("调整单计划行第1,2行的应收金额超过了原单对应维度的应收金额，请修改。", result.getMessage());
        // nothing is saved: the bill keeps its status and its one plan row
        DynamicObject bill = DataStore.find("ar_finarbill", 21L);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(1, bill.getDynamicObjectCollection("planentity").size());
    }
}
