/* Stand-in for the host platform's ORM query engine: selects, filters and sorts store rows by property paths, flattening entries. */
package host;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * A path is "field", "entry.field", "ref.field", "ref.id" or a mix ("entry.ref.number"); a field
 * found only in an entry may be named without the entry. A query gives one row per combination of
 * rows of the entries its paths name (a row without entry rows counts once, with nulls).
 */
public final class StoreQuery {
    private static final String NUMBER = "-?\\d+(\\.\\d+)?(E-?\\d+)?";

    private StoreQuery() {
    }

    /** A compiled path: its steps (an entry step moves to that entry's current row) and its value kind. */
    private static final class Path {
        final List<String> steps;
        final List<Boolean> entry;
        final String kind;
        final Object constant;

        Path(List<String> steps, List<Boolean> entry, String kind, Object constant) {
            this.steps = steps;
            this.entry = entry;
            this.kind = kind;
            this.constant = constant;
        }
    }

    /** Flat rows of the select items ("path", "path alias", "path as alias"), filtered, sorted by "a desc, b", at most top (if > 0). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Store store = Store.get();
        synchronized (store) {
            MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
            Set<String> used = new HashSet<>();
            List<String> names = new ArrayList<>();
            List<Path> cols = new ArrayList<>();
            for (String item : select.split(",")) {
                String[] w = item.trim().split("\\s+");
                if (!w[0].isEmpty() && !names.contains(w[w.length - 1])) {
                    cols.add(compile(main, w[0], used));
                    names.add(w[w.length - 1]);
                }
            }
            List<Path> order = new ArrayList<>();
            List<Boolean> desc = new ArrayList<>();
            for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
                String[] w = item.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    order.add(names.contains(w[0]) ? cols.get(names.indexOf(w[0])) : compile(main, w[0], used));
                    desc.add(w.length > 1 && "desc".equalsIgnoreCase(w[1]));
                }
            }
            Map<String, Path> paths = filterPaths(main, filters, used);
            DynamicObjectType rowType = new DynamicObjectType(entity, main.getDisplayName(), "id");
            for (int i = 0; i < names.size(); i++) {
                rowType.addProperty(new DynamicProperty(names.get(i), cols.get(i).kind, null));
            }
            List<Object[]> found = new ArrayList<>();
            for (DynamicObject head : store.table(entity)) {
                for (Map<String, DynamicObject> ctx : contexts(main, head, used)) {
                    if (!pass(main, ctx, filters, paths)) {
                        continue;
                    }
                    DynamicObject row = new DynamicObject(rowType);
                    Object[] keys = new Object[order.size() + 1];
                    for (int i = 0; i < names.size(); i++) {
                        row.set(names.get(i), eval(main, ctx, cols.get(i)));
                    }
                    for (int i = 0; i < order.size(); i++) {
                        keys[i] = eval(main, ctx, order.get(i));
                    }
                    keys[order.size()] = row;
                    found.add(keys);
                }
            }
            found.sort((a, b) -> {
                for (int i = 0; i < desc.size(); i++) {
                    int c = compare(a[i], b[i]);
                    if (c != 0) {
                        return desc.get(i) ? -c : c;
                    }
                }
                return 0;
            });
            DynamicObjectCollection result = new DynamicObjectCollection(rowType);
            for (Object[] keys : found) {
                if (top > 0 && result.size() >= top) {
                    break;
                }
                result.add((DynamicObject) keys[order.size()]);
            }
            return result;
        }
    }

    /** Copies of the whole objects (with all entry rows) that have at least one row combination passing the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        Store store = Store.get();
        synchronized (store) {
            MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
            Set<String> used = new HashSet<>();
            Map<String, Path> paths = filterPaths(main, filters, used);
            List<DynamicObject> result = new ArrayList<>();
            for (DynamicObject head : store.table(entity)) {
                for (Map<String, DynamicObject> ctx : contexts(main, head, used)) {
                    if (pass(main, ctx, filters, paths)) {
                        result.add(store.copy(head));
                        break;
                    }
                }
            }
            return result;
        }
    }

    private static Map<String, Path> filterPaths(MainEntityType main, QFilter[] filters, Set<String> used) {
        Map<String, Path> paths = new HashMap<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f == null) {
                continue;
            }
            List<QFilter> all = new ArrayList<>();
            all.add(f);
            for (QFilter.QFilterNest n : f.getNests(true)) {
                all.add(n.getFilter());
            }
            for (QFilter g : all) {
                paths.put(g.getProperty(), compile(main, g.getProperty(), used));
                if (g.isExpressValue()) {
                    paths.put((String) g.getValue(), compile(main, (String) g.getValue(), used));
                }
            }
        }
        return paths;
    }

    private static boolean pass(MainEntityType main, Map<String, DynamicObject> ctx, QFilter[] filters, Map<String, Path> paths) {
        Function<String, Object> values = p -> eval(main, ctx, paths.get(p));
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(values)) {
                return false;
            }
        }
        return true;
    }

    /** Compiles a path (a number or 'text' is a constant); adds the entries it goes through to used. */
    private static Path compile(MainEntityType main, String text, Set<String> used) {
        List<String> steps = new ArrayList<>();
        List<Boolean> entry = new ArrayList<>();
        char c = text.isEmpty() ? ' ' : text.charAt(0);
        if (Character.isDigit(c) || c == '-' || c == '\'') {
            Object v = c == '\'' ? text.substring(1, text.length() - 1) : text.contains(".") ? new BigDecimal(text) : Long.valueOf(text);
            return new Path(steps, entry, "any", v);
        }
        String[] s = text.split("\\.");
        DynamicObjectType t = main;
        int i = 0;
        if (main.getProperty(s[0]) == null) {
            EntityType e = main.getAllEntities().get(s[0]);
            if (e != null) {
                i = 1;
            } else if (main.findProperty(s[0]) != null) {
                e = (EntityType) main.findProperty(s[0]).getParent();
            } else {
                throw new KDBizException("Property " + text + " is not in entity " + main.getName());
            }
            Deque<String> chain = new ArrayDeque<>();
            for (EntityType x = e; x != main; x = (EntityType) x.getParent()) {
                chain.push(x.getName());
            }
            for (String n : chain) {
                steps.add(n);
                entry.add(true);
                used.add(n);
            }
            t = e;
        }
        DynamicProperty p = null;
        boolean viaRef = false;
        for (; i < s.length; i++) {
            p = t == null ? null : t.getProperty(s[i]);
            if (t != null && p == null) {
                throw new KDBizException("Property " + text + " is not in entity " + main.getName());
            }
            steps.add(s[i]);
            entry.add(p instanceof EntryProp && !viaRef);
            if (p instanceof EntryProp) {
                if (!viaRef) {
                    used.add(s[i]);
                }
                t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp && i < s.length - 1) {
                viaRef = true;
                t = ((BasedataProp) p).getComplexType();
            }
        }
        String kind = p == null ? "any" : p instanceof BasedataProp || p instanceof EntryProp
                ? (p.getDataType() == DataType.StringType ? "string" : "long")
                : "multilang".equals(p.getKind()) ? "string" : p.getKind();
        return new Path(steps, entry, kind, null);
    }

    private static Object eval(MainEntityType main, Map<String, DynamicObject> ctx, Path path) {
        if (path.constant != null) {
            return path.constant;
        }
        DynamicObject o = ctx.get(main.getName());
        int last = path.steps.size() - 1;
        for (int i = 0; i <= last && o != null; i++) {
            String n = path.steps.get(i);
            if (path.entry.get(i)) {
                o = ctx.get(n);
                continue;
            }
            DynamicProperty p = o.getDataEntityType().getProperty(n);
            boolean ref = p instanceof BasedataProp;
            Object v = o.get(ref ? n + "_id" : n);
            if (i == last || ref && i == last - 1 && "id".equals(path.steps.get(last))) {
                return v instanceof LocaleString ? v.toString() : v;
            }
            o = ref && v != null ? Store.get().row(((BasedataProp) p).getRefEntity(o), v) : null;
        }
        return o == null ? null : o.getPkValue();
    }

    /** Row combinations of the header with the rows of the used entries, parents before children. */
    private static List<Map<String, DynamicObject>> contexts(MainEntityType main, DynamicObject head, Set<String> used) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put(main.getName(), head);
        list.add(first);
        for (EntityType e : main.getAllEntities().values()) {
            if (e == main || !used.contains(e.getName())) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : list) {
                DynamicObject parent = ctx.get(e.getParent().getName());
                List<DynamicObject> rows = parent == null ? new ArrayList<>() : parent.getDynamicObjectCollection(e.getName());
                if (rows.isEmpty()) {
                    next.add(ctx);
                }
                for (DynamicObject r : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(e.getName(), r);
                    next.add(c);
                }
            }
            list = next;
        }
        return list;
    }

    /**
     * Orders two values: null first, dates as dates, booleans as booleans, numbers (and digit
     * strings against numbers) numerically, anything else as text.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return ((Date) DataType.DateType.convert(a)).compareTo((Date) DataType.DateType.convert(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return ((Boolean) DataType.BooleanType.convert(a)).compareTo((Boolean) DataType.BooleanType.convert(b));
        }
        String x = a.toString().trim();
        String y = b.toString().trim();
        if ((a instanceof Number || b instanceof Number) && x.matches(NUMBER) && y.matches(NUMBER)) {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        }
        return x.compareTo(y);
    }
}
