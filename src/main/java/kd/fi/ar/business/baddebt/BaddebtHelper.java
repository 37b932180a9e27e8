package kd.fi.ar.business.baddebt;

import java.util.List;

/**
 * 坏账计提单处理
 */
public class BaddebtHelper {
    public static void disposeReserveBill(List<Long> srcBusBillIds) {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }
}
