// Stand-in for the platform's database: one in-memory store, entity name -> rows by id, read from and written as JSON.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final CloneUtils COPIER = new CloneUtils(false, false);
    private static Map<String, Map<Object, DynamicObject>> entities = new LinkedHashMap<>();
    private static long lastId;

    private DataStore() {
    }

    public static DynamicObject copy(DynamicObject obj) {
        return (DynamicObject) COPIER.clone(obj);
    }

    /** The stored rows of an entity, live; callers copy before handing them out. */
    public static Collection<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> rows = entities.get(entity);
        return rows == null ? new ArrayList<>() : rows.values();
    }

    public static DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> rows = entities.get(entity);
        return rows == null ? null : rows.get(key(pk));
    }

    /**
     * The rows of a query on an entity: {head, joined collection key, entry row}. A head is joined to
     * the entry rows of the first collection that a filter or selected path names, and is taken once
     * per matching entry row when a selected path reads that collection, else once when any row matches.
     */
    public static List<Object[]> match(String entity, QFilter[] filters, List<String> selected) {
        List<String> paths = new ArrayList<>(selected);
        List<QFilter> all = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                all.add(f);
                paths.addAll(f.getProperties());
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject head : rows(entity)) {
            String joinKey = paths.stream().filter(p -> p.indexOf('.') > 0)
                    .map(p -> p.substring(0, p.indexOf('.')))
                    .filter(k -> head.get(k) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> joinRows = new ArrayList<>();
            if (joinKey != null) {
                joinRows.addAll(head.getDynamicObjectCollection(joinKey));
            }
            if (joinRows.isEmpty()) {
                joinRows.add(null);
            }
            boolean perRow = joinKey != null && selected.stream().anyMatch(p -> p.startsWith(joinKey + "."));
            for (DynamicObject row : joinRows) {
                if (all.stream().allMatch(f -> f.test(head, joinKey, row))) {
                    result.add(new Object[]{head, joinKey, row});
                    if (!perRow) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** Copies of the matching heads, sorted by "field [asc|desc], ..." and cut to top (-1: all). */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> heads = new ArrayList<>();
        match(entity, filters, new ArrayList<>()).forEach(r -> heads.add(copy((DynamicObject) r[0])));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(words[0]), b.get(words[0]));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            heads.sort(order);
        }
        return top > 0 && heads.size() > top ? heads.subList(0, top) : heads;
    }

    /** Numeric keys are Longs whatever their given type; other keys (entity names) stay text. */
    public static Object key(Object pk) {
        pk = Values.plain(pk);
        if (pk instanceof Number || (pk instanceof String && ((String) pk).matches("-?\\d+"))) {
            return Values.toLong(pk);
        }
        return pk;
    }

    /** Gives the object and its entry rows new ids where they have none, then stores a copy of it. */
    public static Object save(DynamicObject obj) {
        assignIds(obj);
        entities.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), copy(obj));
        return obj.getPkValue();
    }

    public static boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> rows = entities.get(entity);
        return rows != null && rows.remove(key(pk)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        // A null, empty or 0 id gets the next value of one counter shared by all entities, so new
        // ids here are small and sequential, unlike the platform's generated long ids.
        if (id == null || "".equals(id) || (key(id) instanceof Long && (Long) key(id) == 0L)) {
            obj.set("id", ++lastId);
        } else {
            noteId(id);
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (!row.containsProperty("seq")) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        entities.forEach((name, rows) -> {
            Map<Object, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((pk, row) -> rowsCopy.put(pk, copy(row)));
            copy.put(name, rowsCopy);
        });
        return copy;
    }

    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        entities = snapshot;
    }

    /** Replaces the store with a data file: entity name -> array of rows. */
    public static void loadJson(String text) {
        entities = new LinkedHashMap<>();
        lastId = 0;
        Map<String, Object> data = JSON.parseObject(text, Feature.OrderedField);
        List<DynamicObject> loaded = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object row : (List<?>) e.getValue()) {
                DynamicObject obj = toObject(new MainEntityType(e.getKey()), (Map<?, ?>) row);
                noteIds(obj);
                loaded.add(obj);
            }
        }
        // new ids start after every id the file gives, entry rows included
        loaded.forEach(DataStore::save);
    }

    private static void noteId(Object id) {
        if (key(id) instanceof Long) {
            lastId = Math.max(lastId, (Long) key(id));
        }
    }

    private static void noteIds(DynamicObject obj) {
        noteId(obj.getPkValue());
        obj.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(v -> ((DynamicObjectCollection) v).forEach(DataStore::noteIds));
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<?, ?> map) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = (String) e.getKey();
            Object v = e.getValue();
            if (v instanceof Map) {
                v = toObject(new DynamicObjectType(key), (Map<?, ?>) v);
            } else if (v instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
                for (Object row : (List<?>) v) {
                    rows.add(toObject(rows.getDynamicObjectType(), (Map<?, ?>) row));
                }
                v = rows;
            } else if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
                v = ((Number) v).longValue();
            } else if (v instanceof Number) {
                v = new BigDecimal(v.toString());
            } else if (v instanceof String && Values.isDateText((String) v)) {
                v = Values.toDate(v);
            }
            obj.set(key, v);
        }
        return obj;
    }

    /** The whole store as a data file. */
    public static String toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        entities.forEach((name, rows) -> {
            List<Object> list = new ArrayList<>();
            rows.values().forEach(row -> list.add(toMap(row)));
            out.put(name, list);
        });
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat);
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.getValues().forEach((key, v) -> {
            if (v instanceof DynamicObjectCollection) {
                if (((DynamicObjectCollection) v).isEmpty()) {
                    return;
                }
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toMap(row)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toMap((DynamicObject) v);
            } else if (v instanceof Date || v instanceof LocaleString) {
                v = Values.toText(v);
            }
            map.put(key, v);
        });
        return map;
    }
}
