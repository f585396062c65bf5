/*
 * Gives handlers the source bill type that their field names are resolved against.
 */
package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单个取数任务的上下文：取数的源单实体
 */
public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
