// Replacement for the AR/AP library's close record service.
package kd.fi.arapcommon.service;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** The period close records of an app (<app>_closerecord: org, closedate). */
public class CloseRecordService {
    private final String appNum;

    public CloseRecordService(String appNum) {
        this.appNum = appNum;
    }

    /** Deletes the org's close records dated after the close date. */
    public void deleteCloseRecordByAntiClose(Long orgId, Date closeDate) {
        DeleteServiceHelper.delete(appNum + "_closerecord", afterCloseDate(orgId, closeDate));
    }

    /** The org's rows whose closedate is later than the date. */
    static QFilter[] afterCloseDate(Long orgId, Date closeDate) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("closedate", ">", closeDate)};
    }
}
