// Stand-in for the platform's delete service: removes every stored object the filters match.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : DataStore.select(entity, filters, null, -1)) {
            if (DataStore.delete(entity, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
