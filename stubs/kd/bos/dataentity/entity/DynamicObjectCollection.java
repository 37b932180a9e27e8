// Stand-in for the platform's entry collection: a live list of rows of one row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Appends a new row of this collection's type, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
