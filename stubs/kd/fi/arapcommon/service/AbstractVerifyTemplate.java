// Replacement for the AR/AP library's verification template.
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractVerifyTemplate {
    /** Reverses the given verify records. */
    public abstract void unVerify(DynamicObject[] verifyRecords);
}
