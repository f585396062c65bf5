/* Stand-in for the host platform's metadata cache: entity types defined in the store. */
package kd.bos.entity;

import host.Store;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = Store.get().type(name);
        if (t == null) {
            throw new KDBizException("Entity " + name + " is not defined");
        }
        return t;
    }
}
