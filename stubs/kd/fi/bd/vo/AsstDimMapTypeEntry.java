/* Stand-in for the finance base-data app's assist mapping data row: the ledger dimension value and the business values keyed by field. */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.Map;

public class AsstDimMapTypeEntry implements Serializable {
    private final Object asstMasterId;
    private final Object asstdataid;
    private final Map<String, Object> mapData;

    public AsstDimMapTypeEntry(Object asstMasterId, Object asstdataid, Map<String, Object> mapData) {
        this.asstMasterId = asstMasterId;
        this.asstdataid = asstdataid;
        this.mapData = mapData;
    }

    public Object getAsstMasterId() {
        return asstMasterId;
    }

    public Object getAsstdataid() {
        return asstdataid;
    }

    public Map<String, Object> getMapData() {
        return mapData;
    }
}
