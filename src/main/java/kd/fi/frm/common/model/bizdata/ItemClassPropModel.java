/*
 * Serializable holder of three strings used together in a multi-category base data lookup: the
 * entity type id, the sub-entity property supplying ids and the bill property filtered by them. It
 * has no logic or defaults, so any field left unset is null.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;

/**
 * 多类别基础资料维度：按子实体的 subFilterProp 取出 id，再用 filterProp 过滤单据
 */
public class ItemClassPropModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityTypeId;
    private String filterProp;
    private String subFilterProp;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getFilterProp() {
        return filterProp;
    }

    public void setFilterProp(String filterProp) {
        this.filterProp = filterProp;
    }

    public String getSubFilterProp() {
        return subFilterProp;
    }

    public void setSubFilterProp(String subFilterProp) {
        this.subFilterProp = subFilterProp;
    }
}
