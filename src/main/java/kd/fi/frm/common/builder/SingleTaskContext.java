/*
 * Mutable holder for the source entity type. The value stays null until setSrcEntityType is
 * called, and the handlers read it during Compile.
 */
package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
