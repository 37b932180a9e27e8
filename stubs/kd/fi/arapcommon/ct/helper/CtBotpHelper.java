// Replacement for the AR/AP library's deployment flags.
package kd.fi.arapcommon.ct.helper;

public class CtBotpHelper {
    public static boolean isCt() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static boolean isGroupTenant() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
