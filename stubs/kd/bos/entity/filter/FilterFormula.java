/* Stand-in for the host platform's configured filter: the rows of a filter condition plus a free formula, built into one formula text. */
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.entity.MainEntityType;

public class FilterFormula implements Serializable {
    private FilterCondition filterCondition = new FilterCondition();
    private String expression;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** "(row1 and row2 or row3) and (expression)": each row is "field compare value", joined by its logic (default and). */
    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder rows = new StringBuilder();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (rows.length() > 0) {
                rows.append(' ').append(row.getLogic() == null ? "and" : row.getLogic()).append(' ');
            }
            rows.append(row.getFieldName()).append(' ').append(row.getCompareType());
            if (row.getValue() != null) {
                rows.append(' ').append(row.getValue());
            }
        }
        boolean hasExpr = expression != null && !expression.trim().isEmpty();
        if (rows.length() == 0) {
            return hasExpr ? expression : null;
        }
        return hasExpr ? "(" + rows + ") and (" + expression + ")" : rows.toString();
    }
}
