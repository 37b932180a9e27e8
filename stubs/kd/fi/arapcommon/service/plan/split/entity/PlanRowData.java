// Replacement for the AR/AP library's plan row produced by the plan split.
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;

public class PlanRowData {
    private DetailGroupData groupData;
    private Date dueDate;
    /** The group's share of the bill, in percent. */
    private BigDecimal rate;

    public DetailGroupData getGroupData() {
        return groupData;
    }

    public void setGroupData(DetailGroupData groupData) {
        this.groupData = groupData;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
