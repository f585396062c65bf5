/* Stand-in for the host platform's save operation: writes objects to the entity store. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    /** Inserts or replaces each object by primary key; new objects and entry rows get ids. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.get().save(o);
        }
        return objects;
    }
}
