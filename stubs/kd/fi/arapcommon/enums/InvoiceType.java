// Replacement for the AR/AP library's invoice type values.
package kd.fi.arapcommon.enums;

public enum InvoiceType {
    SE("SE"),
    SP("SP");

    private final String value;

    InvoiceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
