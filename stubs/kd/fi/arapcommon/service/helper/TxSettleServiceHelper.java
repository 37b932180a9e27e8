// Replacement for the AR/AP library's unfinished transaction check for settlement.
package kd.fi.arapcommon.service.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TxSettleServiceHelper {
    /** Refuses the collection bills (cas_recbill ids) that have a row in ar_unfinishedtx (billtype, billid). */
    public static void validateRecBillIsExistUnfinishedTx(List<String> recBillIds) {
        if (recBillIds.isEmpty()) {
            return;
        }
        Set<Long> unfinished = queryUnfinishedBillIds("cas_recbill", recBillIds);
        if (!unfinished.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("收款单%s存在未完成的分布式事务，不能结算，请稍后再试。",
                    "TxSettleServiceHelper_0", "fi-arapcommon", new Object[0]),
                    unfinished.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
    }

    /** The ids, among billIds, of the bills of that type listed in ar_unfinishedtx (billtype, billid), in stored order. */
    public static Set<Long> queryUnfinishedBillIds(String billType, Collection<?> billIds) {
        Set<Long> unfinished = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ar_unfinishedtx", "billid",
                new QFilter[] {new QFilter("billtype", "=", billType), new QFilter("billid", "in", billIds)})) {
            unfinished.add(row.getLong("billid"));
        }
        return unfinished;
    }
}
