/* Stand-in for the host platform's EntryProp: a property holding the rows of an entry. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, LocaleString displayName, EntryType itemType) {
        super(name, "entry", displayName);
        this.itemType = itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
