// Replacement for the AR/AP library's settlement extension field loader.
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleExtDataLoader {
    /** The settlement extension fields registered for a bill entity (ar_settleextfield rows), in row order. */
    public static List<SettleRecordExtDataListKeyVO> loadSettleRecordExtListKeys(String billEntity) {
        List<SettleRecordExtDataListKeyVO> keys = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ar_settleextfield", "billkey,settlekey",
                new QFilter[] {new QFilter("billentity", "=", billEntity)})) {
            SettleRecordExtDataListKeyVO key = new SettleRecordExtDataListKeyVO();
            key.setBillKey(row.getString("billkey"));
            key.setSettleKey(row.getString("settlekey"));
            keys.add(key);
        }
        return keys;
    }
}
