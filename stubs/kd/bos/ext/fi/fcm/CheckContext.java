// Stand-in for the platform's period-close check context: the org and the period's dates.
package kd.bos.ext.fi.fcm;

import java.util.Date;

public class CheckContext {
    private final Long orgId;
    private final Date periodStartDate;
    private final Date periodEndDate;

    public CheckContext(Long orgId, Date periodStartDate, Date periodEndDate) {
        this.orgId = orgId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }
}
