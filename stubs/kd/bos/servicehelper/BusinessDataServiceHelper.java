// Stand-in for the platform's data loading: copies of whole stored objects (selectors are not needed here).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return load(entity, selectProps, filters, null, -1);
    }

    /**
     * selectProps is ignored and each whole stored object comes back, whereas the platform's load
     * fills only the selected properties.
     */
    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters, String orderBy, int top) {
        return DataStore.select(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** The stored objects of those keys, in the keys' order; a key with no object is skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingleFromCache(pk, type.getName());
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        DynamicObject stored = DataStore.find(entity, pk);
        return stored == null ? null : DataStore.copy(stored);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProps, QFilter[] filters) {
        List<DynamicObject> found = DataStore.select(entity, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Keyed by each object's primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProps, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DataStore.select(entity, filters, null, -1).forEach(obj -> result.put(obj.getPkValue(), obj));
        return result;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new MainEntityType(entity));
    }
}
