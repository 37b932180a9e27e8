// Stand-in for the platform's transaction handle: closing keeps the work unless markRollback() was called.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class TXHandle implements AutoCloseable {
    private final String name;
    /**
     * Rollback restores this whole-store copy, unlike a database rollback, which undoes only this
     * transaction's writes.
     */
    private final Map<String, Map<Object, DynamicObject>> snapshot = DataStore.snapshot();
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void commit() {
        rollback = false;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
