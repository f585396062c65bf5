/* Stand-in for the host platform's EntityType: an entity or entry type with its parent type. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private final IDataEntityType parent;

    public EntityType(String name, LocaleString displayName, String pkName, IDataEntityType parent) {
        super(name, displayName, pkName);
        this.parent = parent;
    }

    public IDataEntityType getParent() {
        return parent;
    }
}
