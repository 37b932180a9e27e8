/*
 * Tests the checks run on invoice submit. Several invoices are submitted in one run; each failing
 * invoice gets its own list of messages in order, and only the invoices that pass become status B.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class InvoiceSubmitValidatorTest {

    @Test
    public void submitReportsEachInvoiceFaultsAndSubmitsTheGoodOne() {
        TestData.load("invoice.json");
        // Four invoices go into one run; only invoice 4 is free of faults.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ar_invoice", new Object[]{1L, 2L, 3L, 4L}, null);

        assertFalse(result.isSuccess());
        // the zero-rate row of a special invoice stops the rows before the totals are compared
        assertEquals(Arrays.asList("请补充销售方名称信息。", "专用发票不支持单据体零税率行开票，请填写税率或修改发票类型。"),
                TestData.errors(result, 1L));
        // A missing expense item is the only fault on invoice 2.
        assertEquals(Arrays.asList("请填写“费用项目”。"), TestData.errors(result, 2L));
        // Invoice 3 fails both the bank account's currency check and the entries-to-header tax
        // sum.
        assertEquals(Arrays.asList("销售方信息中的银行账号不支持此结算币，请更换银行账号或切换结算币。",
                "分录的税额总和与表头的税额不相等，请检查。"), TestData.errors(result, 3L));
        assertTrue(TestData.errors(result, 4L).isEmpty());
        assertEquals("B", BusinessDataServiceHelper.loadSingleFromCache(4L, "ar_invoice").getString("billstatus"));
        // The failed invoice 1 is left with no status.
        assertEquals(null, BusinessDataServiceHelper.loadSingleFromCache(1L, "ar_invoice").getString("billstatus"));
    }

    @Test
    public void submitRefusesAnInvoiceWithoutTotalAndSubmitsTheGoodOne() {
        // The fixture is loaded in each test because this class has no per-test setup.
        TestData.load("invoice.json");
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ar_invoice", new Object[]{4L, 5L}, null);

        // invoice 5 is invoice 4 without recamount, read as 0
        assertEquals(Arrays.asList("请补充整单价税合计。", "分录汇总价税合计与表头价税合计不符，请修正。"), TestData.errors(result, 5L));
        assertEquals("B", BusinessDataServiceHelper.loadSingleFromCache(4L, "ar_invoice").getString("billstatus"));
    }
}
