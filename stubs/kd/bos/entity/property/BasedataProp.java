/* Stand-in for the host platform's BasedataProp: a reference to a base-data entity, held as the referenced id. */
package kd.bos.entity.property;

import host.Store;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, "basedata", displayName);
        this.baseEntityId = baseEntityId;
    }

    public MainEntityType getComplexType() {
        return baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The entity that the reference held in this row points to. */
    public String getRefEntity(DynamicObject row) {
        return baseEntityId;
    }

    /** The type of the referenced primary key (Long when unknown). */
    @Override
    public DataType getDataType() {
        MainEntityType t = baseEntityId == null ? null : Store.get().type(baseEntityId);
        return t == null ? DataType.LongType : t.getPrimaryKey().getDataType();
    }

    @Override
    public Object convert(Object v) {
        return super.convert(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }
}
