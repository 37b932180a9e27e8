// Replacement for the AR/AP library's collection and pre-receipt bill loader.
package kd.fi.arapcommon.service.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.vo.BillSettleVO;

public class RecBillHandlerHelper {
    public static DynamicObject[] loadRec(QFilter[] filters) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static DynamicObject[] loadRec(QFilter[] filters, Collection<Long> dimIds) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static DynamicObject[] loadReced(QFilter[] filters) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static DynamicObject[] loadReced(QFilter[] filters, Collection<Long> dimIds) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
