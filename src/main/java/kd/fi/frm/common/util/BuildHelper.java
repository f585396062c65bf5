/*
 * Helpers for assembling fetch fields: they register variable modes by name, add strings without
 * duplicates, and pick the more deeply nested of two entity types.
 */
package kd.fi.frm.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

/**
 * 组装取数字段的工具
 */
public class BuildHelper {

    /** 按变量名登记取数字段 */
    public static void AddVarToFldList(Map<String, IVariableMode> fldList, IVariableMode var) {
        // A later variable with the same name replaces the earlier one.
        fldList.put(var.getVar(), var);
    }

    public static void AddVarsToFldList(Map<String, IVariableMode> fldList, List<IVariableMode> vars) {
        for (IVariableMode var : vars) {
            AddVarToFldList(fldList, var);
        }
    }

    /** 追加集合中还没有的项 */
    public static void AddRange(Collection<String> list, String... items) {
        for (String item : items) {
            // The check runs after each add, so an item repeated within one call is also added
            // only once.
            if (!list.contains(item)) {
                list.add(item);
            }
        }
    }

    /**
     * 取层级更深的实体（单据头 < 分录 < 子分录），同级时取前者，任一为空取另一个
     */
    public static EntityType ComparerEntity(EntityType entity1, EntityType entity2) {
        if (entity1 == null) {
            return entity2;
        }
        if (entity2 == null) {
            return entity1;
        }
        // On a tie, entity1 is kept.
        return level(entity2) > level(entity1) ? entity2 : entity1;
    }

    private static int level(EntityType entity) {
        // Counts EntityType ancestors: the header gives 0, an entry 1 and a sub-entry 2.
        int level = 0;
        for (IDataEntityType parent = entity.getParent(); parent instanceof EntityType;
             parent = ((EntityType) parent).getParent()) {
            level++;
        }
        return level;
    }
}
