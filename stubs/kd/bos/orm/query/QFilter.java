// Stand-in for the platform's query filter, evaluated on the in-memory store.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Set on a filter made by or(): it matches when any of these does. */
    private final List<QFilter> anyOf;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.anyOf = null;
    }

    private QFilter(List<QFilter> anyOf) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.anyOf = anyOf;
    }

    /** ANDs the filter into this one and returns this one; a null filter is ignored. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public static QFilter or(QFilter a, QFilter b) {
        return new QFilter(new ArrayList<>(Arrays.asList(a, b)));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter reads. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        if (anyOf != null) {
            anyOf.forEach(f -> props.addAll(f.getProperties()));
        } else {
            props.add(property);
        }
        ands.forEach(f -> props.addAll(f.getProperties()));
        return props;
    }

    /**
     * Tests one row of a query: the head, and the entry row of the collection joined to it (or null).
     * A path starting with the joined collection's key reads that entry row.
     */
    public boolean test(DynamicObject head, String joinKey, DynamicObject joinRow) {
        boolean ok;
        if (anyOf != null) {
            ok = anyOf.stream().anyMatch(f -> f.test(head, joinKey, joinRow));
        } else {
            ok = compare(resolve(head, joinKey, joinRow, property));
        }
        return ok && ands.stream().allMatch(f -> f.test(head, joinKey, joinRow));
    }

    /** The value of a path on a joined row; a reference stands for its id. */
    public static Object resolve(DynamicObject head, String joinKey, DynamicObject joinRow, String path) {
        DynamicObject obj = head;
        String rest = path;
        if (joinKey != null && path.startsWith(joinKey + ".")) {
            obj = joinRow;
            rest = path.substring(joinKey.length() + 1);
        }
        return obj == null ? null : Values.plain(obj.get(rest));
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "!=":
            case "<>":
                return !Values.same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> Values.same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> Values.same(actual, v));
            case ">":
                return Values.compare(actual, value) > 0;
            case ">=":
                return Values.compare(actual, value) >= 0;
            case "<":
                return Values.compare(actual, value) < 0;
            case "<=":
                return Values.compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    /** A stable text form of the filter. */
    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (anyOf != null) {
            List<Object> any = new ArrayList<>();
            anyOf.forEach(f -> any.add(f.toMap()));
            map.put("or", any);
        } else {
            map.put("property", property);
            map.put("cp", cp);
            map.put("value", value);
        }
        if (!ands.isEmpty()) {
            List<Object> all = new ArrayList<>();
            ands.forEach(f -> all.add(f.toMap()));
            map.put("and", all);
        }
        return map;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
