/* Stand-in for the host platform's EntryType: the row type of an entry (a child collection) of an entity. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType extends EntityType {
    public EntryType(String name, LocaleString displayName, IDataEntityType parent) {
        super(name, displayName, "id", parent);
    }
}
