// Replacement for the AR/AP library's base operation plug-in.
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class ArapBaseOp extends AbstractOperationServicePlugIn {
}
