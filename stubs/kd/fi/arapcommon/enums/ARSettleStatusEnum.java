// Replacement for the AR/AP library's settle status values.
package kd.fi.arapcommon.enums;

public enum ARSettleStatusEnum {
    UNSETTLE("unsettle"),
    PARTSETTLE("partsettle"),
    SETTLED("settled");

    private final String value;

    ARSettleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
