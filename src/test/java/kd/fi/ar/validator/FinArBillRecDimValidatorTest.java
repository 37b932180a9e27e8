/*
 * Tests the receivable-dimension check run on saving or submitting financial bills. Four bills are
 * saved in one run and each one's errors are read separately. A bill whose source type is
 * configured without a dimension field makes submit fail with one top-level message and leaves the
 * bill unsubmitted.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class FinArBillRecDimValidatorTest {

    @Before
    public void setUp() {
        TestData.load("recdim.json");
    }

    @Test
    public void saveRejectsBillsWhoseDimensionDisagreesAndKeepsBillWithout() {
        OperationResult result = OperationServiceHelper.executeOperate("save", "ar_finarbill", new Object[]{1L, 2L, 3L, 4L}, null);

        // The run fails as a whole even though bill 4 passes.
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("明细分录行的来源单据分录【收款维度】不同，不允许保存/提交！"), TestData.errors(result, 1L));
        assertEquals(Collections.singletonList("核心单SO-1收款维度与本单不同，请检查！"), TestData.errors(result, 2L));
        // the core bill number is looked up when the row does not carry it
        assertEquals(Collections.singletonList("分录行2的维度成员[e_project]与核心单SO-2对应分录行2不同，请检查！"),
                TestData.errors(result, 3L));
        // A bill with no dimension raises no error.
        assertTrue(TestData.errors(result, 4L).isEmpty());
    }

    @Test
    public void submitStopsOnSourceTypeConfiguredWithoutDimensionField() {
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{5L}, null);
        assertFalse(result.isSuccess());
        // This error is the result's own message, not one attached to the bill.
        assertEquals("开发平台-应收-扩展设置-收付款维度配置错误：源单类型[sm_salorder]的配置错误，请检查！", result.getMessage());
        // The bill's status must not have become B, so the submit did not take effect.
        assertFalse("B".equals(BusinessDataServiceHelper.loadSingleFromCache(5L, "ar_finarbill").getString("billstatus")));
    }
}
