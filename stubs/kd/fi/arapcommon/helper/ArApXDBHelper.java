// Replacement for the AR/AP library's verify-record filter helper.
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

public class ArApXDBHelper {
    public static QFilter getVerifyRecordXDBFilter(String billEntity, Object[] billIds, boolean byEntry) {
        throw new UnsupportedOperationException("Revenue confirmation jobs: inventory cost, verify-record cost, unaudit, import check");
    }
}
