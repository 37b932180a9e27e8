// Replacement for the AR/AP library's journal check finding.
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;
import java.util.Date;

/** One finding: NoJournal, RepetitiveJournals, NoSourceBill, DateInconsistency or AmtInconsistency. */
public class JournalCheckResult {
    private String errorType;
    private String billId;
    private String journalId;
    private String billType;
    private String billNo;
    private Date billDate;
    private Date journalBizDate;
    private BigDecimal billAmt;
    private BigDecimal journalAmt;

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getJournalId() {
        return journalId;
    }

    public void setJournalId(String journalId) {
        this.journalId = journalId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public Date getJournalBizDate() {
        return journalBizDate;
    }

    public void setJournalBizDate(Date journalBizDate) {
        this.journalBizDate = journalBizDate;
    }

    public BigDecimal getBillAmt() {
        return billAmt;
    }

    public void setBillAmt(BigDecimal billAmt) {
        this.billAmt = billAmt;
    }

    public BigDecimal getJournalAmt() {
        return journalAmt;
    }

    public void setJournalAmt(BigDecimal journalAmt) {
        this.journalAmt = journalAmt;
    }
}
