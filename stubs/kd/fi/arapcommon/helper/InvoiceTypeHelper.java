// Replacement for the AR/AP library's invoice type helper.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.resource.ResManager;

public class InvoiceTypeHelper {
    public static String getValidateInfo() {
        return ResManager.loadKDString("请填写发票类型。", "InvoiceTypeHelper_0", "fi-arapcommon", new Object[0]);
    }
}
