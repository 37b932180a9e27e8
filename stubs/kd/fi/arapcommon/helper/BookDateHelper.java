// Replacement for the AR/AP library's book date helper.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BookDateHelper {
    public static void setBookDate(DynamicObject[] bills, boolean isAudit) {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }
}
