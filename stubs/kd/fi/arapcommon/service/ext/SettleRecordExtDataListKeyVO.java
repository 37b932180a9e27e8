// Replacement for the AR/AP library's settlement extension field key.
package kd.fi.arapcommon.service.ext;

/** A field on the bill (billKey) and the settle-record field it fills (settleKey). */
public class SettleRecordExtDataListKeyVO {
    private String billKey;
    private String settleKey;

    public String getBillKey() {
        return billKey;
    }

    public void setBillKey(String billKey) {
        this.billKey = billKey;
    }

    public String getSettleKey() {
        return settleKey;
    }

    public void setSettleKey(String settleKey) {
        this.settleKey = settleKey;
    }
}
