/* Stand-in for the host platform's QFilter: a condition "property cp value" with AND/OR nests, evaluated against entity rows. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.StoreQuery;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * A filter from an expression such as "a = ? and (b in (1, 2) or c like 'x%')": comparisons
     * (= <> != > < >= <= like, not like, in, not in, is [not] null) joined by and/or, with
     * parentheses. '?' takes the next parameter; a field name on the right compares two fields.
     */
    public static QFilter of(String expr, Object... params) {
        return new Parser(expr, params).or();
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("AND", f));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("OR", f));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginValue() {
        return value;
    }

    /** Whether the value is a field name (or literal text) to be read from the row. */
    public boolean isExpressValue() {
        return expressValue;
    }

    /** The nests in order; with children, each nest is followed by the nests of its filter. */
    public List<QFilterNest> getNests(boolean withChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (withChildren) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    public void clearNests() {
        nests.clear();
    }

    /**
     * Evaluates the filter on a row whose values are read by property path. Nests apply left to
     * right: a.and(b).or(c) is (a AND b) OR c. Comparisons with null are false.
     */
    public boolean test(Function<String, Object> values) {
        boolean r = match(values);
        for (QFilterNest n : nests) {
            r = "AND".equals(n.op) ? r && n.filter.test(values) : r || n.filter.test(values);
        }
        return r;
    }

    private boolean match(Function<String, Object> values) {
        Object l = values.apply(property);
        Object v = expressValue ? values.apply((String) value) : value;
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "is null":
                return l == null;
            case "is not null":
                return l != null;
            case "in":
            case "not in":
                if (l == null) {
                    return false;
                }
                boolean found = false;
                for (Object x : list(v)) {
                    found |= x != null && StoreQuery.compare(l, x) == 0;
                }
                return found == "in".equals(op);
            case "like":
            case "not like":
                if (l == null || v == null) {
                    return false;
                }
                StringBuilder re = new StringBuilder();
                for (char c : v.toString().toCharArray()) {
                    re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(l.toString()).matches() == "like".equals(op);
            default:
        }
        if (l == null || v == null) {
            return false;
        }
        int c = StoreQuery.compare(l, v);
        switch (op) {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
    }

    private static List<Object> list(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return Collections.singletonList(v);
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private JSONObject toJson() {
        JSONObject j = new JSONObject(true);
        j.put("p", property);
        j.put("c", cp);
        j.put("v", encode(value));
        if (expressValue) {
            j.put("x", true);
        }
        if (!nests.isEmpty()) {
            JSONArray a = new JSONArray();
            for (QFilterNest n : nests) {
                a.add(new JSONObject(true).fluentPut("o", n.op).fluentPut("f", n.filter.toJson()));
            }
            j.put("n", a);
        }
        return j;
    }

    private static QFilter fromJson(JSONObject j) {
        QFilter f = new QFilter(j.getString("p"), j.getString("c"), decode(j.get("v")));
        f.expressValue = j.getBooleanValue("x");
        JSONArray a = j.getJSONArray("n");
        for (int i = 0; a != null && i < a.size(); i++) {
            JSONObject n = a.getJSONObject(i);
            f.nests.add(new QFilterNest(n.getString("o"), fromJson(n.getJSONObject("f"))));
        }
        return f;
    }

    /** Values in JSON: a date as {"d": millis}, a set as {"s": [...]}, other collections and arrays as arrays. */
    private static Object encode(Object v) {
        if (v instanceof Date) {
            return new JSONObject().fluentPut("d", ((Date) v).getTime());
        }
        if (v instanceof Collection || v != null && v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (Object x : list(v)) {
                a.add(encode(x));
            }
            return v instanceof Set ? new JSONObject().fluentPut("s", a) : a;
        }
        return v;
    }

    private static Object decode(Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            return j.containsKey("d") ? new Date(j.getLongValue("d")) : new HashSet<>((List<?>) decode(j.get("s")));
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object x : (JSONArray) v) {
                l.add(decode(x));
            }
            return l;
        }
        return v instanceof Integer || v instanceof Short ? Long.valueOf(((Number) v).longValue()) : v;
    }

    @Override
    public String toString() {
        String s = property + " " + cp;
        if (!cp.trim().toLowerCase().startsWith("is")) {
            s += " " + (expressValue ? value : show(value));
        }
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.op + " (" + n.filter + ")";
        }
        return s;
    }

    private static String show(Object v) {
        if (v instanceof Collection || v != null && v.getClass().isArray()) {
            StringBuilder b = new StringBuilder("(");
            for (Object x : list(v)) {
                b.append(b.length() > 1 ? "," : "").append(show(x));
            }
            return b.append(")").toString();
        }
        return v instanceof String || v instanceof Date ? "'" + v + "'" : String.valueOf(v);
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Recursive-descent reader of QFilter.of expressions; "and" binds tighter than "or". */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String s, Object[] params) {
            this.params = params;
            int n = s.length();
            for (int p = 0; p < n; ) {
                char c = s.charAt(p);
                int q = p + 1;
                if (Character.isWhitespace(c)) {
                    p++;
                    continue;
                }
                if (c == '\'') {
                    q = s.indexOf('\'', q) + 1;
                    q = q == 0 ? n : q;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                    while (q < n && (Character.isLetterOrDigit(s.charAt(q)) || "_.".indexOf(s.charAt(q)) >= 0)) {
                        q++;
                    }
                } else if ("<>!=".indexOf(c) >= 0) {
                    while (q < n && "<>=".indexOf(s.charAt(q)) >= 0) {
                        q++;
                    }
                }
                tokens.add(s.substring(p, q));
                p = q;
            }
        }

        private boolean at(String word) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Incomplete filter expression: " + tokens);
            }
            return tokens.get(pos++);
        }

        QFilter or() {
            QFilter f = and();
            while (at("or")) {
                pos++;
                f = f.or(and());
            }
            return f;
        }

        private QFilter and() {
            QFilter f = atom();
            while (at("and")) {
                pos++;
                f = f.and(atom());
            }
            return f;
        }

        private QFilter atom() {
            if (at("(")) {
                pos++;
                QFilter f = or();
                next();
                return f;
            }
            String left = next();
            String op = next().toLowerCase();
            if ("is".equals(op) || "not".equals(op)) {
                op += " " + next().toLowerCase();
                if ("is not".equals(op)) {
                    op += " " + next().toLowerCase();
                }
            }
            if (op.startsWith("is")) {
                return new QFilter(left, op, null);
            }
            if (op.endsWith("in")) {
                List<Object> list = new ArrayList<>();
                next();
                for (String t = next(); !")".equals(t); t = next()) {
                    if (!",".equals(t)) {
                        Object v = operand(t);
                        list.addAll(v instanceof Collection || v != null && v.getClass().isArray() ? list(v) : Arrays.asList(v));
                    }
                }
                return new QFilter(left, op, list);
            }
            String right = next();
            QFilter f = new QFilter(left, op, operand(right));
            f.expressValue = Character.isLetter(right.charAt(0)) || right.charAt(0) == '_';
            return f;
        }

        /** A parameter, a 'text', a number, or (kept as its text) a field name. */
        private Object operand(String t) {
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1);
            }
            if (Character.isDigit(t.charAt(0)) || t.startsWith("-")) {
                return t.contains(".") ? new BigDecimal(t) : Long.valueOf(t);
            }
            return t;
        }
    }
}
