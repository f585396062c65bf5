/* Stand-in for the host platform's entity storage: entity types and the rows of every entity, in memory, one store per JVM. */
package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;

/**
 * Entity metadata is a JSON array of definitions:
 * {"name":"frm_task","displayName":"...","kind":"bill|basedata|main","pk":"id","billNo":"billno",
 *  "number":"number","nameProp":"name","fields":{"billno":"string","org":{"type":"basedata","ref":"bos_org","displayName":"..."},...}}
 * kind defaults to bill; pk to "id", of type long unless fields declare it (e.g. "id":"string");
 * number and nameProp (base data only) default to "number" and "name". A field is its type, or an
 * object with "type" and "displayName". Types: string, multilang, long, int, decimal, date, boolean,
 * basedata ("ref": entity), mulbasedata ("ref": entity; its rows hold "fbasedataid"), itemclass
 * ("typeProp": the field holding the referenced entity's name), entry and subentry ("fields": {...};
 * their rows also get "id" and "seq"). The classpath resource frm-metadata.json is loaded at start.
 * A row as JSON (insert, toJson) holds references as ids, entries as arrays of rows (a mulbasedata as
 * an array of ids on insert) and multi-language text as a string; dates as dates, millis or "yyyy-MM-dd[ HH:mm:ss]".
 * Fields keep the order of the definition when it is parsed with Feature.OrderedField.
 */
public final class Store {
    private static final Store INSTANCE = new Store();

    private final Map<String, MainEntityType> types = new HashMap<>();
    private final Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    private Store() {
        defineEntities(JSON.parseArray("[{\"name\":\"bd_assigndata\",\"kind\":\"main\",\"fields\":"
                + "{\"entity\":\"string\",\"dataid\":\"long\",\"orgid\":\"long\",\"assignorgid\":\"long\"}}]", Feature.OrderedField));
        InputStream in = Store.class.getClassLoader().getResourceAsStream("frm-metadata.json");
        if (in != null) {
            try (Scanner sc = new Scanner(in, "UTF-8")) {
                defineEntities(JSON.parseArray(sc.useDelimiter("\\A").next(), Feature.OrderedField));
            }
        }
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void defineEntities(JSONArray metadata) {
        for (int i = 0; i < metadata.size(); i++) {
            JSONObject d = metadata.getJSONObject(i);
            String name = d.getString("name");
            String kind = d.getString("kind");
            String pk = d.getString("pk") == null ? "id" : d.getString("pk");
            LocaleString dn = text(d.getString("displayName"));
            MainEntityType t;
            if ("basedata".equals(kind)) {
                t = new BasedataEntityType(name, dn, pk, d.getString("billNo"),
                        d.getString("number") == null ? "number" : d.getString("number"),
                        d.getString("nameProp") == null ? "name" : d.getString("nameProp"));
            } else if ("main".equals(kind)) {
                t = new MainEntityType(name, dn, pk);
            } else {
                t = new BillEntityType(name, dn, pk, d.getString("billNo"));
            }
            addFields(t, pk, d.getJSONObject("fields"));
            types.put(name, t);
            tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }
    }

    private static void addFields(DynamicObjectType t, String pk, JSONObject fields) {
        Object pkType = fields == null ? null : fields.get(pk);
        t.addProperty(new DynamicProperty(pk, pkType instanceof String ? (String) pkType : "long", null));
        for (Map.Entry<String, Object> e : fields == null ? new JSONObject().entrySet() : fields.entrySet()) {
            String n = e.getKey();
            JSONObject f = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject().fluentPut("type", e.getValue());
            String type = f.getString("type");
            LocaleString dn = text(f.getString("displayName"));
            if (n.equals(pk)) {
                continue;
            } else if ("basedata".equals(type)) {
                t.addProperty(new BasedataProp(n, dn, f.getString("ref")));
            } else if ("itemclass".equals(type)) {
                t.addProperty(new ItemClassProp(n, dn, f.getString("typeProp")));
            } else if ("entry".equals(type) || "subentry".equals(type) || "mulbasedata".equals(type)) {
                EntryType et = "subentry".equals(type) ? new SubEntryType(n, dn, t) : new EntryType(n, dn, t);
                if ("mulbasedata".equals(type)) {
                    addFields(et, "id", new JSONObject().fluentPut("fbasedataid",
                            new JSONObject().fluentPut("type", "basedata").fluentPut("ref", f.getString("ref"))));
                } else {
                    addFields(et, "id", f.getJSONObject("fields"));
                    if (et.getProperty("seq") == null) {
                        et.addProperty(new DynamicProperty("seq", "int", null));
                    }
                }
                t.addProperty(new EntryProp(n, dn, et));
            } else {
                t.addProperty(new DynamicProperty(n, type, dn));
            }
        }
    }

    private static LocaleString text(String s) {
        return s == null ? null : new LocaleString(s);
    }

    /** The entity type of that name, or null. */
    public synchronized MainEntityType type(String name) {
        return types.get(name);
    }

    /** Adds (or replaces by primary key) a row given as JSON. */
    public synchronized void insert(String entity, JSONObject row) {
        save(fromJson(EntityMetadataCache.getDataEntityType(entity), row));
    }

    /** Stores a copy of the object, replacing the row with its primary key; new objects and entry rows get ids. */
    public synchronized void save(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table == null || !(o.getDataEntityType() instanceof MainEntityType)) {
            throw new IllegalArgumentException("Not an object of a defined entity: " + entity);
        }
        assignIds(o, entity);
        table.put(o.getPkValue(), copy(o));
    }

    private static void assignIds(DynamicObject o, String entity) {
        Object pk = o.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            o.set(o.getDataEntityType().getPrimaryKey().getName(), DB.genLongId(entity));
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(r, entity);
                    if (r.getDataEntityType().getProperty("seq") != null && r.getInt("seq") == 0) {
                        r.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /** Copies of all rows of an entity, in insertion order. */
    public synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity)) {
            list.add(copy(o));
        }
        return list;
    }

    /** A copy of the row with that primary key, or null (also when the entity is not defined). */
    public synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject o = row(entity, pk);
        return o == null ? null : copy(o);
    }

    synchronized DynamicObject row(String entity, Object pk) {
        MainEntityType t = types.get(entity);
        return t == null || pk == null ? null : tables.get(entity).get(t.getPrimaryKey().convert(pk));
    }

    synchronized Collection<DynamicObject> table(String entity) {
        EntityMetadataCache.getDataEntityType(entity);
        return tables.get(entity).values();
    }

    /** The object as JSON: references as ids, entries as arrays, multi-language text as strings. */
    public JSONObject toJson(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            String n = p.getName();
            if (p instanceof EntryProp) {
                JSONArray a = new JSONArray();
                for (DynamicObject r : o.getDynamicObjectCollection(n)) {
                    a.add(toJson(r));
                }
                j.put(n, a);
            } else {
                Object v = o.get(p instanceof BasedataProp ? n + "_id" : n);
                j.put(n, v instanceof LocaleString ? v.toString() : v);
            }
        }
        return j;
    }

    private DynamicObject fromJson(DynamicObjectType t, JSONObject j) {
        DynamicObject o = new DynamicObject(t);
        for (Map.Entry<String, Object> e : j.entrySet()) {
            DynamicProperty p = t.getProperty(e.getKey());
            if (p instanceof EntryProp && e.getValue() != null) {
                EntryType et = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (Object r : (List<?>) e.getValue()) {
                    o.getDynamicObjectCollection(p.getName()).add(fromJson(et,
                            r instanceof JSONObject ? (JSONObject) r : new JSONObject().fluentPut("fbasedataid", r)));
                }
            } else if (!(p instanceof EntryProp)) {
                o.set(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    DynamicObject copy(DynamicObject o) {
        return fromJson(o.getDataEntityType(), toJson(o));
    }
}
