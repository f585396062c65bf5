/* Stand-in for the host platform's DynamicObject: property values of one entity object; references are kept as ids and read through the store. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public class DynamicObject implements Serializable {
    private static final List<String> ZEROED = Arrays.asList("boolean", "int", "long", "decimal");

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    /** A new object: empty entries, false booleans and zero numbers (other than the primary key). */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType()));
            } else if (p != type.getPrimaryKey() && ZEROED.contains(((DynamicProperty) p).getKind())) {
                values.put(p.getName(), ((DynamicProperty) p).convert(0));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    /** A property's value; a reference gives the referenced object, "x_id" its id, "a.b" walks references. */
    public Object get(String name) {
        return get(name, true);
    }

    private Object get(String name, boolean resolve) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = values.get(name);
            if (resolve && v != null && p instanceof BasedataProp) {
                return Store.get().find(((BasedataProp) p).getRefEntity(this), v);
            }
            return v;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return values.get(name.substring(0, name.length() - 3));
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
                return values.get(head);
            }
            Object v = get(head, true);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest, resolve) : null;
        }
        throw new KDBizException("Property " + name + " is not in entity " + type.getName());
    }

    /** Sets a property (converted to its type); a reference takes an object or an id, "x_id" sets its id. */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            name = name.substring(0, name.length() - 3);
            p = type.getProperty(name);
        }
        if (p == null) {
            throw new KDBizException("Property " + name + " is not in entity " + type.getName());
        }
        values.put(name, p.convert(value));
    }

    public String getString(String name) {
        return (String) DataType.StringType.convert(get(name, false));
    }

    public long getLong(String name) {
        Object v = get(name, false);
        return v == null ? 0L : (Long) DataType.LongType.convert(v);
    }

    public int getInt(String name) {
        Object v = get(name, false);
        return v == null ? 0 : (Integer) DataType.IntegerType.convert(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name, false);
        return v != null && (Boolean) DataType.BooleanType.convert(v);
    }

    public Date getDate(String name) {
        return (Date) DataType.DateType.convert(get(name, false));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name, false);
        return v == null ? BigDecimal.ZERO : (BigDecimal) DataType.BigDecimalType.convert(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
