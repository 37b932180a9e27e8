// Replacement for the AR/AP library's unfinished transaction check for settlement.
package kd.fi.arapcommon.service.helper;

import java.util.List;

public class TxSettleServiceHelper {
    public static void validateRecBillIsExistUnfinishedTx(List<String> recBillIds) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
