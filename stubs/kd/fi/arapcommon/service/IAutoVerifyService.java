// Replacement for the AR/AP library's automatic verification service interface.
package kd.fi.arapcommon.service;

public interface IAutoVerifyService {
    void unAutoVerify(Object[] billPks, boolean flag);
}
