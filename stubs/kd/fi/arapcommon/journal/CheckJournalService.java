// Replacement for the AR/AP library's journal check service.
package kd.fi.arapcommon.journal;

import java.util.Date;
import java.util.List;

public class CheckJournalService {
    private final Long[] orgIds;
    private final Date startDate;
    private final Date endDate;
    private final String appNum;

    public CheckJournalService(Long[] orgIds, Date startDate, Date endDate, String appNum) {
        this.orgIds = orgIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.appNum = appNum;
    }

    public List<JournalCheckResult> check(String appNum) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }
}
