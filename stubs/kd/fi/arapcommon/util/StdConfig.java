// Replacement for the AR/AP library's configuration reader: settings are Java system properties.
package kd.fi.arapcommon.util;

public class StdConfig {
    /** The value of -Dkey=value, or null when unset. */
    public static String get(String key) {
        return System.getProperty(key);
    }
}
