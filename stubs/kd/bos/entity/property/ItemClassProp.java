/* Stand-in for the host platform's ItemClassProp: a reference whose entity is named by another property of the row. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, LocaleString displayName, String typePropName) {
        super(name, displayName, null);
        this.typePropName = typePropName;
    }

    @Override
    public String getRefEntity(DynamicObject row) {
        return row.getString(typePropName);
    }
}
