// Replacement for the AR/AP library's automatic settlement service interface.
package kd.fi.arapcommon.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public interface IAutoSettleService {
    void autoSettle(DynamicObject bill, boolean flag);

    void batchAutoSettle(Set<Long> mainBillIds, String asstEntity, Set<Long> asstBillIds, SettleSchemeVO scheme);
}
