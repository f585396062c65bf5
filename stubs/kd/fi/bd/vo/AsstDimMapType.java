/* Stand-in for the finance base-data app's assist mapping type: the ledger dimension type, its business fields and its data rows. */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AsstDimMapType implements Serializable {
    public List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();
    public List<AsstDimMapTypeEntry> entrys = new ArrayList<>();
    private final AsstactType asstactType;

    public AsstDimMapType(AsstactType asstactType) {
        this.asstactType = asstactType;
    }

    public AsstactType getAsstactType() {
        return asstactType;
    }
}
