// Replacement for the AR/AP library's verify status values.
package kd.fi.arapcommon.enums;

public enum ARVerifyStatusEnum {
    UNVERIFY("unverify"),
    PARTVERIFY("partverify"),
    VERIFIED("verified");

    private final String value;

    ARVerifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
