package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;

/**
 * 开票计划金额反写
 */
public class InvoicePlanAmtWriteBackHelper {
    /**
     * Hands the amounts of the bills' rows that come from a sales order or a sales contract to the sales
     * application's invoice plan of that order or contract. "AUDIT" adds the amounts; any other action takes them
     * off (negated).
     */
    public static void writeBackSal(String action, DynamicObject[] bills) {
        List<Map<String, Object>> paramList = new ArrayList<>();
        ArApProcessParamsHelper.processArToSm(paramList, bills, "AUDIT".equals(action));
        if (!paramList.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "sm", "InvoicePlanWriteBackService",
                    "writeBackInvoicePlanAmt", action, paramList);
        }
    }
}
