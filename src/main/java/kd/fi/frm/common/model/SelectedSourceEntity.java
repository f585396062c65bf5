/*
 * Describes one source entity chosen for data fetching: its EntityType, the selected fields in
 * insertion order, a variable-to-alias map and the assembled select string. Both maps are final
 * and handed out directly, so callers fill them through the getters.
 */
package kd.fi.frm.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;

/**
 * 取数的源单实体（单据头、分录或子分录）及其选取字段、字段别名和查询字段串
 */
public class SelectedSourceEntity {

    private EntityType entityType;
    private final Map<String, SourceBillFieldMode> selectedFields = new LinkedHashMap<>(16);
    private final Map<String, String> fldAlias = new HashMap<>(16);
    private String selectString;

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    /** 取数实体的主键：单据头为主键名，分录为"分录名.主键名" */
    public String getEntryPKPropName() {
        // Falls back to "id" when the entity has no primary key; a header gives e.g. "id", an
        // entry named entryentity gives "entryentity.id". Requires entityType to be set first.
        String pkName = entityType.getPrimaryKey() == null ? "id" : entityType.getPrimaryKey().getName();
        return entityType instanceof MainEntityType ? pkName : entityType.getName() + "." + pkName;
    }

    /** 变量名（公式中的写法）到查询列别名 */
    public Map<String, String> getFldAlias() {
        return fldAlias;
    }

    public Map<String, SourceBillFieldMode> getSelectedFields() {
        return selectedFields;
    }

    public String getSelectString() {
        return selectString;
    }

    public void setSelectString(String selectString) {
        this.selectString = selectString;
    }
}
