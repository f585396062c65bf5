/*
 * Resolves a dotted variable against bill metadata. The result is the full property path from the
 * bill header, which getFullPropName joins with dots, and the resolved property.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 源单字段变量：var 为公式中的写法，path 为从单据头起的完整属性路径，
 * sourceField 为路径落在单据（头或分录）上的属性，其所属实体决定取数的分录层级
 */
public class SourceBillFieldMode implements IVariableMode {

    private final String var;
    private final String[] path;
    private final IDataEntityProperty sourceField;

    public SourceBillFieldMode(String var, String[] path, IDataEntityProperty sourceField) {
        this.var = var;
        this.path = path;
        this.sourceField = sourceField;
    }

    /**
     * 按单据元数据解析变量，如 "amount"（在分录上时补全分录名）、"entryentity.amount"、"customer.number"；
     * 不是单据字段时返回 null
     */
    public static SourceBillFieldMode create(MainEntityType billType, String var) {
        String[] names = var.split("\\.");
        List<String> path = new ArrayList<>(names.length + 2);
        EntityType type = billType;
        int i = 0;
        if (billType.getProperty(names[0]) == null) {
            // 直接写分录名，或省略了分录名的分录字段
            EntityType entry = billType.getAllEntities().get(names[0]);
            if (entry != null) {
                i = 1;
            } else {
                DynamicProperty prop = billType.findProperty(names[0]);
                if (prop == null) {
                    return null;
                }
                // A bare entry field: its entity is the parent of the property found by searching
                // the whole bill.
                entry = (EntityType) prop.getParent();
            }
            Deque<String> chain = new ArrayDeque<>();
            // Walks parents up to the bill. push reverses the order, so the outermost entry comes
            // first, for example [entryentity, subentry].
            for (EntityType t = entry; t != billType; t = (EntityType) t.getParent()) {
                chain.push(t.getName());
            }
            path.addAll(chain);
            type = entry;
        }
        // Each name must be a property of the current type. Entry properties step into their item
        // type, and a plain field must be the last name, so amount.x returns null.
        DynamicProperty field = null;
        for (; i < names.length; i++) {
            field = type.getProperty(names[i]);
            if (field == null) {
                return null;
            }
            path.add(names[i]);
            if (field instanceof EntryProp) {
                type = ((EntryProp) field).getDynamicCollectionItemPropertyType();
                // Cleared so that a variable ending on an entry, such as entryentity alone,
                // returns null.
                field = null;
            } else if (field instanceof BasedataProp) {
                // 基础资料的下级属性（如 number）不再按单据解析
                for (i++; i < names.length; i++) {
                    path.add(names[i]);
                }
            } else if (i < names.length - 1) {
                return null;
            }
        }
        // Example: amount declared on entryentity resolves to the path entryentity.amount.
        // customer.number keeps the whole path but returns the customer property as sourceField.
        return field == null ? null : new SourceBillFieldMode(var, path.toArray(new String[0]), field);
    }

    @Override
    public String getVar() {
        return var;
    }

    @Override
    public boolean isFunCall() {
        // A single field never involves a function call.
        return false;
    }

    public String getFullPropName() {
        return String.join(".", path);
    }

    public IDataEntityProperty getSourceField() {
        return sourceField;
    }
}
