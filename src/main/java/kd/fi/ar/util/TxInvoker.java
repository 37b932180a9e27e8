package kd.fi.ar.util;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 事务工具
 */
public class TxInvoker {
    /** Opens a transaction apart from the caller's own. */
    public static TXHandle requiresNew(String txName) {
        return TX.requiresNew(txName);
    }
}
