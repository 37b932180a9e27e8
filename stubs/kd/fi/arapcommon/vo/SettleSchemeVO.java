// Replacement for the AR/AP library's settlement scheme value object.
package kd.fi.arapcommon.vo;

public class SettleSchemeVO {
    private boolean onlyByCoreBill;
    private boolean settle;
    /** 1 settles by detail rows, 2 by plan rows. */
    private int settleEntryParam;
    private String matchServiceClass;

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isSettle() {
        return settle;
    }

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }
}
