/* Stand-in for the host platform's query service: flat rows of select items read from the entity store. */
package kd.bos.servicehelper;

import host.StoreQuery;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** Rows whose properties are the select items ("a.b", "a.b alias", "a.b as alias"), one per entry row when entries are named. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return StoreQuery.query(entityName, selectFields, filters, orderBys, -1);
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** The query's rows as a DataSet; references give their ids, multi-language text a string. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, filters, orderBys, top);
        Field[] fields = new Field[rows.getDynamicObjectType().getProperties().size()];
        for (int i = 0; i < fields.length; i++) {
            DynamicProperty p = (DynamicProperty) rows.getDynamicObjectType().getProperties().get(i);
            fields[i] = new Field(p.getName(), p.getDataType());
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (DynamicObject row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(fields[i].getName());
            }
            builder.append(values);
        }
        return builder.build();
    }
}
