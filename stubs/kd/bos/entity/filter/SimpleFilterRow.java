/* Stand-in for the host platform's SimpleFilterRow: one row of a configured filter, naming its field. */
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
