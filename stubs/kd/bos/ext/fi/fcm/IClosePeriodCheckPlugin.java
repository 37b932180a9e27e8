// Stand-in for the platform's period-close check item.
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext checkContext) throws Throwable;
}
