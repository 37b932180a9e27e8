// Replacement for the AR/AP library's financial receivable settlement loader.
package kd.fi.arapcommon.service.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinArBillHandleHelper {
    /** The ar_finarbill fields that settlement lines are built from: header, entry rows and plan rows. */
    public static Collection<String> getSelector() {
        return Arrays.asList("id", "billno", "org", "billtype", "asstacttype", "asstact", "currency", "bizdate",
                "duedate", "recamount", "settlestatus", "premiumamt", "recdimension", "entry.id", "entry.seq",
                "e_recamount", "e_settledamt", "e_unsettleamt", "e_lockedamt", "e_unlockamt", "e_corebillno",
                "planentity.id", "planentity.seq", "planpricetax", "plansettledamt", "unplansettleamt",
                "planlockedamt", "unplanlockamt", "planduedate");
    }

    public static List<String> getLockWBSelector() {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static DynamicObject[] load(QFilter[] filters) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static DynamicObject[] load(QFilter[] filters, Collection<Long> dimIds) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
