// Replacement for the AR/AP library's journal service.
package kd.fi.arapcommon.journal;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class JournalService {
    /** Deletes the journal rows (ar_journal for an ar_ bill) whose source is one of those bills. */
    public void deleteJournals(String billEntity, Long[] billIds) {
        String journalEntity = billEntity.substring(0, billEntity.indexOf('_') + 1) + "journal";
        DeleteServiceHelper.delete(journalEntity, new QFilter[]{new QFilter("sourcebilltype", "=", billEntity),
                new QFilter("sourcebillid", "in", billIds)});
    }
}
