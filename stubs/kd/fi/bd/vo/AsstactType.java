/* Stand-in for the finance base-data app's assist dimension type: its id, value type and value source entity. */
package kd.fi.bd.vo;

import java.io.Serializable;

public class AsstactType implements Serializable {
    private final Long assistanttypeID;
    private final String valueType;
    private final String valuesourceID;

    public AsstactType(Long assistanttypeID, String valueType, String valuesourceID) {
        this.assistanttypeID = assistanttypeID;
        this.valueType = valueType;
        this.valuesourceID = valuesourceID;
    }

    public Long getAssistanttypeID() {
        return assistanttypeID;
    }

    public String getValueType() {
        return valueType;
    }

    public String getValuesourceID() {
        return valuesourceID;
    }
}
