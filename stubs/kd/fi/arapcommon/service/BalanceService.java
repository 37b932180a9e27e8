// Replacement for the AR/AP library's balance service.
package kd.fi.arapcommon.service;

import java.util.Date;

import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** The opening balances carried forward at each close (<app>_balance: org, closedate). */
public class BalanceService {
    private final String appNum;

    public BalanceService(String appNum) {
        this.appNum = appNum;
    }

    /** Deletes the org's balances carried forward by closes after the close date. */
    public void deleteBalanceByClose(Long orgId, Date closeDate) {
        DeleteServiceHelper.delete(appNum + "_balance", CloseRecordService.afterCloseDate(orgId, closeDate));
    }
}
