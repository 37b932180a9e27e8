// Replacement for the AR/AP library's plan split scheme helper.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

public class PlanSplitSchemeServiceHelper {
    /**
     * The fields a plan split by dimension reads: the bill's dimension, the rows' source and split
     * dimension ids, and every member field (entry field and plan field) that a receipt or payment
     * dimension in ar_recpaydimension maps on the financial bill.
     */
    public static Collection<String> getPayDimensionNeedProperties(boolean isAr) {
        Set<String> properties = new LinkedHashSet<>(Arrays.asList(isAr ? "recdimension" : "paydimension",
                "entry.e_srcid", "entry.e_srcentryid", "entry.e_splitdimensionid", "planentity.p_sourcebillid",
                "planentity.p_sourcebillentryid", "planentity.p_splitdimensionid"));
        String billEntity = isAr ? "ar_finarbill" : "ap_finapbill";
        for (DynamicObject mapping : QueryServiceHelper.query("ar_recpaydimension",
                "mapping.field as field, mapping.planfield as planfield",
                new QFilter[] {new QFilter("mapping.billentity", "=", billEntity)})) {
            if (StringUtils.isNotEmpty(mapping.getString("planfield"))) {
                properties.add("entry." + mapping.getString("field"));
                properties.add("planentity." + mapping.getString("planfield"));
            }
        }
        return properties;
    }
}
