/* Stand-in for the host platform's SimpleFilterRow: one row of a configured filter: field, compare, value (as formula text) and logic. */
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {
    private String fieldName;
    private String compareType;
    private String value;
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
