// Replacement for the AR/AP library's deployment flags.
package kd.fi.arapcommon.ct.helper;

import kd.fi.arapcommon.util.StdConfig;

/** The deployment flags are settings: isCt (a group-control system, default false), isGroupTenant (default true). */
public class CtBotpHelper {
    public static boolean isCt() {
        return "true".equalsIgnoreCase(StdConfig.get("isCt"));
    }

    public static boolean isGroupTenant() {
        return !"false".equalsIgnoreCase(StdConfig.get("isGroupTenant"));
    }
}
