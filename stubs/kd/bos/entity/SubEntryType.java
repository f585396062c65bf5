/* Stand-in for the host platform's SubEntryType: the row type of an entry nested in an entry. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, LocaleString displayName, IDataEntityType parent) {
        super(name, displayName, parent);
    }
}
