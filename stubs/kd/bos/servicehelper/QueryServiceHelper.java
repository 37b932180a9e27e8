// Stand-in for the platform's flat queries: one row per head, or per entry row when an entry field is selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /** Rows keyed by the selected names ("path as alias" renames); a reference gives its id. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            paths.add(parts[0].trim());
            names.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        // Rows are matched in memory against the store's objects rather than by a database query
        // as on the platform.
        for (Object[] match : DataStore.match(entity, filters, paths)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < paths.size(); i++) {
                row.set(names.get(i), QFilter.resolve((DynamicObject) match[0], (String) match[1],
                        (DynamicObject) match[2], paths.get(i)));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        DataStore.select(entity, filters, orderBy, top).forEach(obj -> pks.add(obj.getPkValue()));
        return pks;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.match(entity, filters, new ArrayList<>()).isEmpty();
    }
}
