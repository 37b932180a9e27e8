/*
 * Tests that saving a revenue-confirmation bill fails for a bill whose confirmed amount runs
 * opposite to its amount direction, while a good bill in the same run passes.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.TestData;

public class RevCfmBillFxDirectionValidatorTest {

    @Test
    public void saveRejectsOppositeConfirmedAmountAndKeepsGoodBill() {
        TestData.load("revcfm-direction.json");
        // Both bills are saved in one run, so their errors are read separately.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", new Object[]{1L, 2L}, null);

        assertFalse(result.isSuccess());
        // the bad row stops at its amount; a zero base tax is never compared
        assertEquals(Collections.singletonList("明细行的确认金额与金额方向需一致。"), TestData.errors(result, 1L));
        // Bill 2 passes even though the run as a whole fails.
        assertTrue(TestData.errors(result, 2L).isEmpty());
    }
}
