// Replacement for the AR/AP library's verify-record filter helper.
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

public class ArApXDBHelper {
    /** Verify records of those bills: by their entries' e_billid and e_billtype, or by the header's billid and billtype. */
    public static QFilter getVerifyRecordXDBFilter(String billEntity, Object[] billIds, boolean byEntry) {
        String prefix = byEntry ? "entry.e_" : "";
        QFilter filter = new QFilter(prefix + "billid", "in", billIds);
        return filter.and(new QFilter(prefix + "billtype", "=", billEntity));
    }
}
