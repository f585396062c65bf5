/* Stand-in for the finance base-data app's assist mapping loader: reads an ai_asstdimmaptype row and its dimension type from the store. */
package kd.fi.bd.asstdimaptype;

import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.vo.AccountMapTypeFieldMapEntry;
import kd.fi.bd.vo.AsstDimMapType;
import kd.fi.bd.vo.AsstDimMapTypeEntry;
import kd.fi.bd.vo.AsstactType;

public class AsstDimMapLoader {

    public static AsstDimMapType loadAsstdimmaptype(long id) {
        DynamicObject mapping = BusinessDataServiceHelper.loadSingleFromCache(id, "ai_asstdimmaptype");
        DynamicObject type = mapping.getDynamicObject("asstactype");
        AsstDimMapType result = new AsstDimMapType(new AsstactType(type.getLong("id"), type.getString("valuetype"),
                type.getString("valuesource")));
        for (DynamicObject field : mapping.getDynamicObjectCollection("fieldmapentry")) {
            result.fieldMapEntrys.add(new AccountMapTypeFieldMapEntry(field.getString("fieldkey"),
                    field.getString("entityid"), field.getString("datatype")));
        }
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            String mapData = row.getString("mapdata");
            result.entrys.add(new AsstDimMapTypeEntry(row.get("asstmasterid"), row.get("asstdataid"),
                    mapData == null ? new LinkedHashMap<>() : JSON.parseObject(mapData, LinkedHashMap.class)));
        }
        return result;
    }
}
