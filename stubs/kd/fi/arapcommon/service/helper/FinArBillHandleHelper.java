// Replacement for the AR/AP library's financial receivable settlement loader.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinArBillHandleHelper {
    private static final String FIN_BILL = "ar_finarbill";

    /** The ar_finarbill fields that settlement lines are built from: header, entry rows and plan rows. */
    public static Collection<String> getSelector() {
        return Arrays.asList("id", "billno", "org", "billtype", "asstacttype", "asstact", "currency", "bizdate",
                "duedate", "recamount", "settlestatus", "premiumamt", "recdimension", "entry.id", "entry.seq",
                "e_recamount", "e_settledamt", "e_unsettleamt", "e_lockedamt", "e_unlockamt", "e_corebillno",
                "planentity.id", "planentity.seq", "planpricetax", "plansettledamt", "unplansettleamt",
                "planlockedamt", "unplanlockamt", "planduedate");
    }

    /** The fields the premium lock (occupy / release) reads and changes. */
    public static List<String> getLockWBSelector() {
        return Arrays.asList("id", "premiumamt", "entry.id", "e_lockedamt", "e_unlockamt", "planentity.id",
                "planlockedamt", "unplanlockamt");
    }

    /** ar_finarbill with the settled, unsettled, locked and unlocked amounts of its detail and plan rows. */
    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load(FIN_BILL, "id,billno,org,recdimension,entry.id,e_settledamt,e_lockedamt,"
                + "e_unsettleamt,e_unlockamt,planentity.id,plansettledamt,planlockedamt,unplansettleamt,unplanlockamt",
                filters);
    }

    /** As load(filters); the dimensions' member fields come with the whole bill the store returns. */
    public static DynamicObject[] load(QFilter[] filters, Collection<Long> dimIds) {
        return load(filters);
    }

    /**
     * The bills' settlement lines: one per detail row (unsettled e_unsettleamt) for settle parameter 1, one per
     * plan row (unplansettleamt) for 2.
     */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        boolean byPlan = scheme.getSettleEntryParam() == 2;
        List<BillSettleVO> vos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(byPlan ? "planentity" : "entry")) {
                vos.add(CommonSettleServiceHelper.newSettleVO(bill, row, bill.getLong("org.id"),
                        row.getBigDecimal(byPlan ? "unplansettleamt" : "e_unsettleamt")));
            }
        }
        return vos;
    }
}
