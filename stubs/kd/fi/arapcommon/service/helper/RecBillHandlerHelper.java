// Replacement for the AR/AP library's collection and pre-receipt bill loader.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * Collection bills (cas_recbill) and pre-receipt bills (ar_receivedbill) as settlement counterparts: header id,
 * billno, org, asstact; entry rows with e_unsettledamt and, on collection bills, e_receivingtype (ispartreceivable,
 * biztype) and e_settleorg.
 */
public class RecBillHandlerHelper {
    private static final String REC_BILL = "cas_recbill";

    public static DynamicObject[] loadRec(QFilter[] filters) {
        return BusinessDataServiceHelper.load(REC_BILL,
                "id,billno,org,asstact,entry.id,e_receivingtype,e_settleorg,e_unsettledamt,e_settledamt", filters);
    }

    /** As loadRec(filters); the dimensions' member fields come with the whole bill the store returns. */
    public static DynamicObject[] loadRec(QFilter[] filters, Collection<Long> dimIds) {
        return loadRec(filters);
    }

    public static DynamicObject[] loadReced(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ar_receivedbill",
                "id,billno,org,asstact,entry.id,e_unsettledamt,e_settledamt", filters);
    }

    /** As loadReced(filters); the dimensions' member fields come with the whole bill the store returns. */
    public static DynamicObject[] loadReced(QFilter[] filters, Collection<Long> dimIds) {
        return loadReced(filters);
    }

    /**
     * One line per entry row of each bill (null elements skipped): its unsettled amount, and as org the row's
     * settlement org on a collection bill when it has one, else the bill's org.
     */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        List<BillSettleVO> vos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            String entity = bill.getDataEntityType().getName();
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                long settleOrgId = REC_BILL.equals(entity) ? row.getLong("e_settleorg.id") : 0L;
                vos.add(CommonSettleServiceHelper.newSettleVO(bill, row,
                        settleOrgId != 0L ? settleOrgId : bill.getLong("org.id"), row.getBigDecimal("e_unsettledamt")));
            }
        }
        return vos;
    }
}
