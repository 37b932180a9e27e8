// Replacement for the AR/AP library's sales write-back parameter builder.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApProcessParamsHelper {
    /**
     * One map per entry of a financial receivable bill that the sales side tracks: wbtype salorder for a row whose
     * core bill is a sales order, else salcontract for a row with a contract. Amount and quantity are negated when
     * isAudit is false (undoing an audit).
     */
    public static void processArToSm(List<Map<String, Object>> paramList, DynamicObject[] bills, boolean isAudit) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                String wbType;
                if ("sm_salorder".equals(entry.getString("e_corebilltype"))) {
                    wbType = "salorder";
                } else if (entry.getLong("e_conbillid") != 0L) {
                    wbType = "salcontract";
                } else {
                    continue;
                }
                Map<String, Object> param =
                        entryParam(wbType, bill, entry, "corebill", "e_recamount", "e_quantity", isAudit);
                param.put("conbillentity", entry.getString("e_conbillentity"));
                param.put("conbillid", entry.getLong("e_conbillid"));
                param.put("conbillentryid", entry.getLong("e_conbillentryid"));
                paramList.add(param);
            }
        }
    }

    /**
     * One map per entry whose core bill is a sales order: wbtype "salorder", billid, entryid, corebillid,
     * corebillentryid, amount (e_confirmamt) and qty (e_confirmqty), both negated on unaudit (isAudit false).
     */
    public static void processRevcfmToSmParams(List<Map<String, Object>> paramList, DynamicObject[] bills, boolean isAudit) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (!"sm_salorder".equals(entry.getString("e_corebilltype"))) {
                    continue;
                }
                paramList.add(
                        entryParam("salorder", bill, entry, "e_corebill", "e_confirmamt", "e_confirmqty", isAudit));
            }
        }
    }

    /**
     * The write-back map of one entry: wbtype, bill and entry ids, the core bill and row ids (fields coreKey +
     * "id" and coreKey + "entryid"), amount and qty, both negated on unaudit.
     */
    private static Map<String, Object> entryParam(String wbType, DynamicObject bill, DynamicObject entry,
            String coreKey, String amountKey, String qtyKey, boolean isAudit) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("wbtype", wbType);
        param.put("billid", bill.getLong("id"));
        param.put("entryid", entry.getLong("id"));
        param.put("corebillid", entry.getLong(coreKey + "id"));
        param.put("corebillentryid", entry.getLong(coreKey + "entryid"));
        param.put("amount", signed(entry.getBigDecimal(amountKey), isAudit));
        param.put("qty", signed(entry.getBigDecimal(qtyKey), isAudit));
        return param;
    }

    private static BigDecimal signed(BigDecimal value, boolean isAudit) {
        return isAudit ? value : value.negate();
    }
}
