// Replacement for the AR/AP library's settle type values.
package kd.fi.arapcommon.enums;

public enum SettleTypeEnum {
    AUTO("auto");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
