/* Stand-in for the host platform's MainEntityType: an entity's header type with its entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, LocaleString displayName, String pkName) {
        super(name, displayName, pkName, null);
    }

    /** This type and every entry type under it, by name, parents before children. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        addEntities(this, all);
        return all;
    }

    private static void addEntities(EntityType t, Map<String, EntityType> all) {
        all.put(t.getName(), t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                addEntities(((EntryProp) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }

    /** A property by "field" (header first, then entries) or "entry.field"; null if none. */
    public DynamicProperty findProperty(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            DynamicObjectType t = getAllEntities().get(name.substring(0, dot));
            return t == null ? null : t.getProperty(name.substring(dot + 1));
        }
        for (EntityType t : getAllEntities().values()) {
            if (t.getProperty(name) != null) {
                return t.getProperty(name);
            }
        }
        return null;
    }
}
