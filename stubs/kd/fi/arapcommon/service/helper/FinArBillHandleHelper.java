// Replacement for the AR/AP library's financial receivable settlement loader.
package kd.fi.arapcommon.service.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinArBillHandleHelper {
    public static Collection<String> getSelector() {
        throw new UnsupportedOperationException("Financial receivable audit");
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
