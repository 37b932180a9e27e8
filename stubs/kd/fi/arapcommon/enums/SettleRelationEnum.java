// Replacement for the AR/AP library's settle relation values.
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    RECSETTLE("recsettle"),
    BADDEBTSETTLE("baddebtsettle");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
