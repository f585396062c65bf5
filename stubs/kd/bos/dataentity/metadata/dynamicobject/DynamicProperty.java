/* Stand-in for the host platform's DynamicProperty: a typed property of an entity type; converts values to its type. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private final String name;
    private final String kind;
    private final LocaleString displayName;
    DynamicObjectType parent;

    /** kind: string, multilang, long, int, decimal, date, boolean (others hold any value). */
    public DynamicProperty(String name, String kind, LocaleString displayName) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName == null ? new LocaleString(name) : displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getKind() {
        return kind;
    }

    public DataType getDataType() {
        switch (String.valueOf(kind)) {
            case "string":
            case "multilang":
                return DataType.StringType;
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
                return DataType.DateType;
            case "boolean":
                return DataType.BooleanType;
            default:
                return DataType.AnyType;
        }
    }

    /** The value in this property's type (a multi-language text becomes a LocaleString). */
    public Object convert(Object v) {
        if (v != null && "multilang".equals(kind)) {
            return v instanceof LocaleString ? v : new LocaleString(v.toString());
        }
        return getDataType().convert(v);
    }
}
