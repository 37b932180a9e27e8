// Replacement for the AR/AP library's book date helper.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BookDateHelper {
    /** A bill without a book date takes its business date; a book date already set is kept. */
    public static void setBookDate(DynamicObject[] bills, boolean isAudit) {
        for (DynamicObject bill : bills) {
            if (bill.getDate("bookdate") == null) {
                bill.set("bookdate", bill.getDate("bizdate"));
            }
        }
    }
}
