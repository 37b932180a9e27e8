// Replacement for the AR/AP library's bill source type values.
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    IMPORT("import");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
