// Replacement for the AR/AP library's settlement extension field loader.
package kd.fi.arapcommon.service.ext;

import java.util.List;

public class SettleExtDataLoader {
    public static List<SettleRecordExtDataListKeyVO> loadSettleRecordExtListKeys(String billEntity) {
        throw new UnsupportedOperationException("Bad-debt loss audit, and the settlement it rests on");
    }
}
