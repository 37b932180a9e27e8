// Replacement for the AR/AP library's settlement line value object.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** One settlement line: a bill row and the amount it can settle, plus extension fields used for matching. */
public class BillSettleVO implements Cloneable {
    private long id;
    private String billType;
    private String billNo;
    private long entryId;
    private long orgId;
    private BigDecimal entryUnSettleAmt = BigDecimal.ZERO;
    private Map<String, Object> extFields = new HashMap<>(4);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    /** A copy with its own extension-field map. */
    @Override
    public BillSettleVO clone() {
        try {
            BillSettleVO copy = (BillSettleVO) super.clone();
            copy.extFields = new HashMap<>(extFields);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
