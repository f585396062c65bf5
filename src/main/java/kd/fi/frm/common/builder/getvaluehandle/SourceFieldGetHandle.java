/*
 * Compile turns the field name into at most one SourceBillFieldMode for getVars. GetVchFldValue
 * later reads the column that the caller mapped to that name.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;

/**
 * 取源单一个字段的值（维度、组织、币别等），字段值为空时取默认值
 */
public class SourceFieldGetHandle<T> {

    private final ISingleTaskContext taskContext;
    private final String fieldName;
    private final T defValue;
    private final List<IVariableMode> vars = new ArrayList<>(1);

    public SourceFieldGetHandle(ISingleTaskContext taskContext, String fieldName, T defValue) {
        this.taskContext = taskContext;
        this.fieldName = fieldName;
        this.defValue = defValue;
    }

    public void Compile() {
        vars.clear();
        // Needs the context's source entity type to be set; a name that the bill does not resolve
        // leaves vars empty.
        SourceBillFieldMode var = SourceBillFieldMode.create(taskContext.getSrcEntityType(), fieldName);
        if (var != null) {
            vars.add(var);
        }
    }

    public List<IVariableMode> getVars() {
        return vars;
    }

    /**
     * fieldAlias：变量名到查询结果列名的映射
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Row row, Map<String, String> fieldAlias) {
        String alias = fieldAlias.get(fieldName);
        Object value = alias == null ? null : row.get(alias);
        // A missing alias and a null cell both give defValue. The cast is unchecked, so the row's
        // value is returned with whatever runtime type it has.
        return value == null ? defValue : (T) value;
    }
}
