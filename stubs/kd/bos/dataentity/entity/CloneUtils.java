// Stand-in for the platform's object cloner: an independent deep copy of a DynamicObject.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;

public class CloneUtils {
    private final boolean clearPrimaryKey;

    /** The first flag (copy stored properties only) changes nothing here; the second clears the copies' ids. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(Object source) {
        return copy((DynamicObject) source, clearPrimaryKey);
    }

    static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            target.getValues().put(e.getKey(), copyValue(e.getValue(), clearPk));
        }
        if (clearPk) {
            target.getValues().remove("id");
        }
        return target;
    }

    private static Object copyValue(Object value, boolean clearPk) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                copied.add(copy(row, clearPk));
            }
            return copied;
        }
        if (value instanceof DynamicObject) {
            // a reference keeps its id
            return copy((DynamicObject) value, false);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
