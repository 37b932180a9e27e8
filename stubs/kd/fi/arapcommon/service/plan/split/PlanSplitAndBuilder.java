// Replacement for the AR/AP library's plan rebuild.
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;

public class PlanSplitAndBuilder {
    private static final String SPLIT_DIMENSION = "e_splitdimensionid";

    /**
     * Replaces the bill's plan rows (planentity) with one row per receipt split dimension of its
     * detail rows (a missing dimension id counts as 0). Each new row is fully unlocked and
     * unsettled for its group's price-tax total, due on the bill's due date.
     */
    public static void splitAndBuild(DynamicObject bill) {
        List<PlanRowData> planRowDatas = new PlanSplitService(bill, Collections.singletonList(SPLIT_DIMENSION)).execute();
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        planEntries.clear();
        DynamicObject settlementType = bill.getDynamicObject("settlementtype");
        for (int i = 0; i < planRowDatas.size(); i++) {
            PlanRowData planRowData = planRowDatas.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            Object dimensionId = groupData.getDimensionMap().get(SPLIT_DIMENSION);
            DynamicObject planEntry = new DynamicObject(planEntries.getDynamicObjectType());
            planEntry.set("seq", i + 1);
            planEntry.set("p_splitdimensionid", dimensionId == null ? 0L : dimensionId);
            BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
            planEntry.set("planpricetax", priceTaxTotal);
            planEntry.set("unplanlockamt", priceTaxTotal);
            planEntry.set("unplansettleamt", priceTaxTotal);
            BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            planEntry.set("planpricetaxloc", priceTaxTotalLocal);
            planEntry.set("unplansettlelocamt", priceTaxTotalLocal);
            planEntry.set("planduedate", planRowData.getDueDate());
            planEntry.set("plansettletype", settlementType);
            planEntry.set("p_recrate", planRowData.getRate());
            planEntries.add(planEntry);
        }
    }
}
