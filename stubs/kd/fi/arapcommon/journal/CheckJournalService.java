// Replacement for the AR/AP library's journal check service.
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Compares the audited bills that write journals (<app>_finarbill, <app>_busbill) of the orgs and bizdate range with
 * their <app>_journal rows (org, sourcebilltype, sourcebillid, billno, bizdate, amount) of any date, and reports the
 * journals of the range whose bill does not exist.
 */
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

    /** The findings; empty when every bill has exactly one journal that matches it. */
    public List<JournalCheckResult> check(String appNum) {
        String app = appNum == null ? this.appNum : appNum;
        // bill type + id -> the bill (null when the journal's bill does not exist) and its journals
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        Map<String, List<DynamicObject>> journals = new LinkedHashMap<>();
        // the journals in the range, and those of the bills in it whatever their date
        QFilter journalFilter = rangeFilters(null)[0];
        for (String billEntity : new String[]{app + "_finarbill", app + "_busbill"}) {
            QFilter audited = new QFilter("billstatus", "=", "C");
            List<Object> billIds = new ArrayList<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(billEntity, "id,billno,bizdate,recamount", rangeFilters(audited))) {
                String key = billEntity + "#" + bill.getPkValue();
                bills.put(key, bill);
                journals.put(key, new ArrayList<>());
                billIds.add(bill.getPkValue());
            }
            journalFilter = QFilter.or(journalFilter,
                    new QFilter("sourcebilltype", "=", billEntity).and("sourcebillid", "in", billIds));
        }
        for (DynamicObject journal : BusinessDataServiceHelper.load(app + "_journal",
                "id,sourcebilltype,sourcebillid,billno,bizdate,amount", journalFilter.toArray(), "id", -1)) {
            String billType = journal.getString("sourcebilltype");
            String key = billType + "#" + journal.getLong("sourcebillid");
            if (!journals.containsKey(key)) {
                bills.put(key, billType == null ? null : BusinessDataServiceHelper.loadSingleFromCache(journal.getLong("sourcebillid"), billType));
                journals.put(key, new ArrayList<>());
            }
            journals.get(key).add(journal);
        }
        List<JournalCheckResult> results = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> e : journals.entrySet()) {
            DynamicObject bill = bills.get(e.getKey());
            String billType = e.getKey().substring(0, e.getKey().lastIndexOf('#'));
            List<DynamicObject> billJournals = e.getValue();
            if (bill == null) {
                billJournals.forEach(journal -> results.add(result("NoSourceBill", billType, null, journal)));
            } else if (billJournals.isEmpty()) {
                results.add(result("NoJournal", billType, bill, null));
            } else {
                DynamicObject first = billJournals.get(0);
                if (!Objects.equals(bill.getDate("bizdate"), first.getDate("bizdate"))) {
                    results.add(result("DateInconsistency", billType, bill, first));
                }
                if (bill.getBigDecimal("recamount").compareTo(first.getBigDecimal("amount")) != 0) {
                    results.add(result("AmtInconsistency", billType, bill, first));
                }
                billJournals.subList(1, billJournals.size()).forEach(journal -> results.add(result("RepetitiveJournals", billType, bill, journal)));
            }
        }
        return results;
    }

    /** The orgs and the bizdate range, plus the given filter. */
    private QFilter[] rangeFilters(QFilter extra) {
        QFilter filter = new QFilter("org", "in", orgIds).and("bizdate", ">=", startDate).and("bizdate", "<=", endDate);
        return new QFilter[]{filter.and(extra)};
    }

    private static JournalCheckResult result(String errorType, String billType, DynamicObject bill, DynamicObject journal) {
        JournalCheckResult result = new JournalCheckResult();
        result.setErrorType(errorType);
        result.setBillType(billType);
        if (bill != null) {
            result.setBillId(String.valueOf(bill.getPkValue()));
            result.setBillNo(bill.getString("billno"));
            result.setBillDate(bill.getDate("bizdate"));
            result.setBillAmt(bill.getBigDecimal("recamount"));
        }
        if (journal != null) {
            result.setJournalId(String.valueOf(journal.getPkValue()));
            result.setBillId(journal.getString("sourcebillid"));
            if (bill == null) {
                result.setBillNo(journal.getString("billno"));
            }
            result.setJournalBizDate(journal.getDate("bizdate"));
            result.setJournalAmt(journal.getBigDecimal("amount"));
        }
        return result;
    }
}
