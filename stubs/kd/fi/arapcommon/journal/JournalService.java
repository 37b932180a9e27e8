// Replacement for the AR/AP library's journal service.
package kd.fi.arapcommon.journal;

public class JournalService {
    public void deleteJournals(String billEntity, Long[] billIds) {
        throw new UnsupportedOperationException("Business receivable jobs: audit and delete");
    }
}
