// Replacement for the AR/AP library's operation result helper.
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {
    /** Throws KDBizException with the result's messages when the operation failed. */
    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
