/* Stand-in for the host platform's DynamicObjectCollection: a list of entity objects (entry rows, query rows) of one row type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** The type of the rows, when known. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
