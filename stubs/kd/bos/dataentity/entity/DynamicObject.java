// Stand-in for the platform's data object: map-backed and schemaless, a field exists once it is set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored fields, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** A key or a dotted path through references ("org.id"); a missing step gives null. */
    public Object get(String key) {
        if (values.containsKey(key) || key.indexOf('.') < 0) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        Object ref = values.get(key.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        return Values.toText(get(key));
    }

    public long getLong(String key) {
        return Values.toLong(get(key));
    }

    public int getInt(String key) {
        return (int) Values.toLong(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return Values.toBigDecimal(get(key));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    /** An entry collection; one that was never set is created empty, so it can be filled. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v != null) {
            return null;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
        values.put(key, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
