/* Stand-in for the host platform's DynamicObjectType: a named type holding its properties and primary key. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private final String name;
    private final LocaleString displayName;
    private final String pkName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> index = new HashMap<>();

    public DynamicObjectType(String name, LocaleString displayName, String pkName) {
        this.name = name;
        this.displayName = displayName == null ? new LocaleString(name) : displayName;
        this.pkName = pkName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String name) {
        return index.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return index.get(pkName);
    }

    public void addProperty(DynamicProperty p) {
        p.parent = this;
        properties.add(p);
        index.put(p.getName(), p);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
