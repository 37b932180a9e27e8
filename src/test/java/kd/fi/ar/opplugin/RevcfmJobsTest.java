/*
 * Runs the revenue-confirmation jobs, with each test first loading its own JSON. These are
 * getinventorycost on cal_salwfrecord verify records and on ar_revcfmbill bills, unaudit of
 * ar_revcfmbill with its verification reversal, and the import checks made on save. Assertions
 * read the stored rows afterwards and the per-record errors in the result.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class RevcfmJobsTest {

    /**
     * Loads the data file right before the operation, so each test starts from that file's rows.
     */
    private static OperationResult run(String data, String entity, String op, Object... pks) {
        TestData.load(data);
        return OperationServiceHelper.executeOperate(op, entity, pks, null);
    }

    private static DynamicObject row(String entity, long id) {
        return DataStore.find(entity, id);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Uses compareTo, not equals, so an expected 36 matches 36.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void verifyRecordCostRoundsOrdinaryCostsKitParentAndRefusesVoucher() {
        OperationResult result = run("invcost.json", "cal_salwfrecord", "getinventorycost", 1L, 2L, 3L, 4L);

        DynamicObject ordinary = row("cal_salwfrecord", 1);
        // 12.3456 per unit at price precision 2; 12.3456 x 3 = 37.0368 at amount precision 2
        assertEquals(new BigDecimal("12.35"), ordinary.getBigDecimal("baseactualcost"));
        assertEquals(new BigDecimal("37.04"), ordinary.getBigDecimal("inventorycost"));
        // The entry row gets the same rounded total as the header.
        assertEquals(new BigDecimal("37.04"), ordinary.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_inventorycost"));
        // no cost row for its outbound entry
        assertNull(row("cal_salwfrecord", 2).get("inventorycost"));
        // kit parent: children 30 + 20.5 over 2 base units
        DynamicObject kit = row("cal_salwfrecord", 4);
        // The total has scale 2 and the unit cost scale 4 (50.5 / 2 = 25.25), unlike record 1,
        // whose unit cost was rounded to price precision.
        assertEquals(new BigDecimal("50.50"), kit.getBigDecimal("inventorycost"));
        assertEquals(new BigDecimal("25.2500"), kit.getBigDecimal("baseactualcost"));
        // Record 3 is refused and keeps its stored cost of 9.
        assertEquals(Collections.singletonList("已生成凭证的核销记录无法获取成本。"), TestData.errors(result, 3L));
        assertAmount("9", row("cal_salwfrecord", 3).getBigDecimal("inventorycost"));
    }

    @Test
    public void kitParentAndItsChildrenCostedInOneRun() {
        OperationResult result = run("invcost.json", "cal_salwfrecord", "getinventorycost", 7L, 8L, 9L, 10L, 11L);

        assertTrue(result.isSuccess());
        // children: unitactualcost 10 x 2 and 4 x 4 from their outbound rows' cost records
        assertAmount("20", row("cal_salwfrecord", 8).getBigDecimal("inventorycost"));
        assertAmount("16", row("cal_salwfrecord", 9).getBigDecimal("inventorycost"));
        // The parent sums its children, 20 + 16 = 36; 36 over 2 base units gives 18.
        assertAmount("36", row("cal_salwfrecord", 7).getBigDecimal("inventorycost"));
        assertAmount("18", row("cal_salwfrecord", 7).getBigDecimal("baseactualcost"));
        // two parents of one pid and key without children: the second reaches the cost service with no child set
        assertNull(row("cal_salwfrecord", 11).get("inventorycost"));
    }

    @Test
    public void revenueCostFillsVerifiedBillAndRefusesUncostedAndInvoiceOnlyProjectBills() {
        OperationResult result = run("invcost.json", "ar_revcfmbill", "getinventorycost", 1L, 2L, 3L);

        DynamicObject bill = row("ar_revcfmbill", 1);
        // Bill 1 gets 37.04 on its row and the same on its header.
        assertAmount("37.04", bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_inventorycost"));
        assertAmount("37.04", bill.getBigDecimal("inventorycost"));
        // Bill 2 is refused before any cost is taken; bill 3 is refused because it has no
        // sales-outbound verification.
        assertEquals(Collections.singletonList("请进行出库核算后再尝试获取成本。"), TestData.errors(result, 2L));
        assertEquals(Collections.singletonList("收入确认单未与销售出库单核销，获取成本失败。"), TestData.errors(result, 3L));
    }

    @Test
    public void unauditReversesSalesAndWriteOffVerificationAndRefusesBlockedBills() {
        OperationResult result = run("revcfm-unaudit.json", "ar_revcfmbill", "unaudit", 1L, 2L, 3L, 4L, 5L);

        DynamicObject bill = row("ar_revcfmbill", 1);
        DynamicObject entry = bill.getDynamicObjectCollection("entry").get(0);
        // Back to status A with the cost zeroed and the verification undone: verified quantity 0,
        // and the full 100 unverified again.
        assertEquals("A", bill.getString("billstatus"));
        assertAmount("0", bill.getBigDecimal("inventorycost"));
        assertAmount("0", entry.getBigDecimal("e_inventorycost"));
        assertEquals("unverify", bill.getString("verifystatus"));
        assertAmount("0", entry.getBigDecimal("e_verifiedqty"));
        assertAmount("100", entry.getBigDecimal("e_unverifyamt"));
        assertNull(row("cal_salwfrecord", 101));
        // Reads the first logged service call; the check relies on that call being the write-back
        // carrying -100.
        DynamicObject call = DataStore.rows("bos_bizservicecall").iterator().next();
        assertEquals("writeBackByArRevcfm", call.getString("method"));
        assertTrue(call.getString("params"), call.getString("params").contains("\"amount\":-100"));

        // the write-off bill: its verify record reversed, the source freed, itself deleted
        assertNull(row("ar_verifyrecord", 201));
        assertNull(row("ar_revcfmbill", 3));
        DynamicObject source = row("ar_revcfmbill", 2);
        // Bill 2 is itself refused in this run (see below), yet bill 3's unaudit still frees it.
        assertFalse(source.getBoolean("hadwrittenoff"));
        assertEquals("unverify", source.getString("verifystatus"));

        assertEquals(Collections.singletonList("已冲销的收入确认单不允许反审核，请先反审核其冲销单。"), TestData.errors(result, 2L));
        assertEquals(Collections.singletonList("已生成凭证的收入确认单不允许反审核。"), TestData.errors(result, 4L));
        assertEquals(Collections.singletonList("单据存在未完成的分布式事务，请稍后再试。"), TestData.errors(result, 5L));
        // The vouchered bill keeps status C.
        assertEquals("C", row("ar_revcfmbill", 4).getString("billstatus"));
    }

    @Test
    public void importCheckReportsCodeDateAndBillTypeAndPassesHandBill() {
        OperationResult result = run("revcfm-import.json", "ar_revcfmbill", "save", 1L, 2L, 3L, 4L, 5L);

        assertEquals(Collections.singletonList("明细第1行，导入的“配置号”与物料不匹配。"), TestData.errors(result, 1L));
        List<String> dateErrors = TestData.errors(result, 2L);
        // Uses startsWith, so the rest of the message is not compared.
        assertTrue(dateErrors.toString(), dateErrors.size() == 1 && dateErrors.get(0).startsWith("“确认日期”应晚于或等于公司当前日期"));
        assertEquals(Collections.singletonList("标识实体ar_revcfmbill中不包含编码为：finar_std的类型。"), TestData.errors(result, 3L));
        // Bill 4, entered by hand, passes the import checks.
        assertTrue(TestData.errors(result, 4L).isEmpty());
        // an import bill of an org without ar_init has no date to be checked against
        assertTrue(TestData.errors(result, 5L).isEmpty());
    }
}
