/* Stand-in for the finance base-data app's assist mapping field row: a business dimension (entity, data type) and its key in the mapping data. */
package kd.fi.bd.vo;

import java.io.Serializable;

public class AccountMapTypeFieldMapEntry implements Serializable {
    private final String fieldkey;
    private final String entityid;
    private final String dataType;

    public AccountMapTypeFieldMapEntry(String fieldkey, String entityid, String dataType) {
        this.fieldkey = fieldkey;
        this.entityid = entityid;
        this.dataType = dataType;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public String getEntityid() {
        return entityid;
    }

    public String getDataType() {
        return dataType;
    }
}
