/* Stand-in for the host platform's DataSet expression language: parses and evaluates the subset the callers write. */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

final class Expr {
    interface Fn {
        Object eval(Object[] row);
    }

    final Fn fn;
    final DataType type;
    /** Set when the expression is a plain field reference. */
    final String field;

    private Expr(Fn fn, DataType type, String field) {
        this.fn = fn;
        this.type = type;
        this.field = field;
    }

    Object eval(Object[] row) {
        Object v = fn.eval(row);
        return type == DataType.AnyType ? v : type.convert(v);
    }

    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.expr();
        p.expectEnd();
        return e;
    }

    /** Parses "expr", "expr alias" or "expr as alias"; returns {expr, name}. */
    static Object[] parseItem(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.expr();
        String name = e.field != null ? e.field : text.trim();
        if (p.peekWord("as")) {
            p.pos++;
        }
        if (p.pos < p.toks.size()) {
            name = p.next();
        }
        p.expectEnd();
        return new Object[] {e, name};
    }

    static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }

    /** Compares two non-null values: numbers numerically (also numeric strings), otherwise naturally or by text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    static BigDecimal toDecimal(Object v) {
        if (v instanceof Boolean || v instanceof Date) {
            return null;
        }
        try {
            return (BigDecimal) DataType.BigDecimalType.convert(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Normalises a key value so that equal numbers of different classes match. */
    static Object key(Object v) {
        if (v instanceof Number && !(v instanceof Long)) {
            BigDecimal d = toDecimal(v).stripTrailingZeros();
            return d.scale() <= 0 && d.toBigInteger().bitLength() < 64 ? (Object) d.longValue() : d;
        }
        return v;
    }

    static DataType wider(DataType a, DataType b) {
        if (a == DataType.AnyType || a == b) {
            return b;
        }
        if (b == DataType.AnyType) {
            return a;
        }
        if (a.isNumber() && b.isNumber()) {
            if ((a == DataType.IntegerType || a == DataType.LongType) && (b == DataType.IntegerType || b == DataType.LongType)) {
                return DataType.LongType;
            }
            return DataType.BigDecimalType;
        }
        return a;
    }

    private static final class Parser {
        final List<String> toks = new ArrayList<>();
        final RowMeta meta;
        int pos;

        Parser(String s, RowMeta meta) {
            this.meta = meta;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (c == '\'' || c == '"') {
                    StringBuilder b = new StringBuilder().append('\'');
                    while (true) {
                        if (j >= s.length()) {
                            throw new IllegalArgumentException("Unclosed string in: " + s);
                        }
                        if (s.charAt(j) == c) {
                            if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                                j++;
                            } else {
                                break;
                            }
                        }
                        b.append(s.charAt(j++));
                    }
                    toks.add(b.toString());
                    i = j + 1;
                    continue;
                } else if (Character.isDigit(c) || c == '.' && j < s.length() && Character.isDigit(s.charAt(j))) {
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    if (j < s.length() && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                        j++;
                    }
                } else if (Character.isLetter(c) || c == '_') {
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                        j++;
                    }
                } else if (j < s.length() && "<=|>=|<>|!=|==".contains(s.substring(i, j + 1))) {
                    j++;
                }
                toks.add(s.substring(i, j));
                i = j;
            }
        }

        String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        boolean peekWord(String w) {
            return peek().equalsIgnoreCase(w);
        }

        String next() {
            if (pos >= toks.size()) {
                throw new IllegalArgumentException("Unexpected end of expression: " + String.join(" ", toks));
            }
            return toks.get(pos++);
        }

        boolean accept(String w) {
            if (peekWord(w)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String w) {
            if (!accept(w)) {
                throw new IllegalArgumentException("Expected '" + w + "' at '" + peek() + "' in: " + String.join(" ", toks));
            }
        }

        void expectEnd() {
            if (pos < toks.size()) {
                throw new IllegalArgumentException("Unexpected '" + peek() + "' in: " + String.join(" ", toks));
            }
        }

        Expr expr() {
            Expr left = and();
            while (accept("or")) {
                Fn a = left.fn;
                Fn b = and().fn;
                left = new Expr(r -> isTrue(a.eval(r)) || isTrue(b.eval(r)), DataType.BooleanType, null);
            }
            return left;
        }

        Expr and() {
            Expr left = not();
            while (accept("and")) {
                Fn a = left.fn;
                Fn b = not().fn;
                left = new Expr(r -> isTrue(a.eval(r)) && isTrue(b.eval(r)), DataType.BooleanType, null);
            }
            return left;
        }

        Expr not() {
            if (accept("not")) {
                Fn a = not().fn;
                return new Expr(r -> !isTrue(a.eval(r)), DataType.BooleanType, null);
            }
            return cmp();
        }

        Expr cmp() {
            Expr left = add();
            Fn a = left.fn;
            String op = peek();
            if ("=".equals(op) || "==".equals(op) || "!=".equals(op) || "<>".equals(op)
                || ">".equals(op) || "<".equals(op) || ">=".equals(op) || "<=".equals(op)) {
                pos++;
                Fn b = add().fn;
                return new Expr(r -> {
                    Object x = a.eval(r);
                    Object y = b.eval(r);
                    if (x == null || y == null) {
                        return false;
                    }
                    int c = compare(x, y);
                    switch (op) {
                        case "=":
                        case "==":
                            return c == 0;
                        case "!=":
                        case "<>":
                            return c != 0;
                        case ">":
                            return c > 0;
                        case "<":
                            return c < 0;
                        case ">=":
                            return c >= 0;
                        default:
                            return c <= 0;
                    }
                }, DataType.BooleanType, null);
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return new Expr(r -> (a.eval(r) == null) != neg, DataType.BooleanType, null);
            }
            boolean neg = accept("not");
            if (accept("in")) {
                expect("(");
                List<Fn> items = new ArrayList<>();
                do {
                    items.add(expr().fn);
                } while (accept(","));
                expect(")");
                return new Expr(r -> {
                    Object x = a.eval(r);
                    if (x == null) {
                        return false;
                    }
                    for (Fn f : items) {
                        Object y = f.eval(r);
                        if (y != null && compare(x, y) == 0) {
                            return !neg;
                        }
                    }
                    return neg;
                }, DataType.BooleanType, null);
            }
            if (neg) {
                throw new IllegalArgumentException("Expected 'in' after 'not' in: " + String.join(" ", toks));
            }
            return left;
        }

        Expr add() {
            Expr left = mul();
            while (peekWord("+") || peekWord("-")) {
                left = arith(next().charAt(0), left, mul());
            }
            return left;
        }

        Expr mul() {
            Expr left = unary();
            while (peekWord("*") || peekWord("/")) {
                left = arith(next().charAt(0), left, unary());
            }
            return left;
        }

        Expr arith(char op, Expr l, Expr rt) {
            Fn a = l.fn;
            Fn b = rt.fn;
            DataType t;
            if (op == '+' && (l.type == DataType.StringType || rt.type == DataType.StringType)) {
                t = DataType.StringType;
            } else if (op != '/' && (l.type == DataType.IntegerType || l.type == DataType.LongType)
                && (rt.type == DataType.IntegerType || rt.type == DataType.LongType)) {
                t = l.type == DataType.LongType || rt.type == DataType.LongType ? DataType.LongType : DataType.IntegerType;
            } else if (l.type == DataType.AnyType || rt.type == DataType.AnyType) {
                t = DataType.AnyType;
            } else {
                t = DataType.BigDecimalType;
            }
            return new Expr(r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                if (x == null || y == null) {
                    return null;
                }
                if (op == '+' && (x instanceof String || y instanceof String)) {
                    return DataType.StringType.convert(x) + (String) DataType.StringType.convert(y);
                }
                if (op != '/' && (x instanceof Long || x instanceof Integer) && (y instanceof Long || y instanceof Integer)) {
                    long p = ((Number) x).longValue();
                    long q = ((Number) y).longValue();
                    return op == '+' ? p + q : op == '-' ? p - q : p * q;
                }
                BigDecimal p = (BigDecimal) DataType.BigDecimalType.convert(x);
                BigDecimal q = (BigDecimal) DataType.BigDecimalType.convert(y);
                switch (op) {
                    case '+':
                        return p.add(q);
                    case '-':
                        return p.subtract(q);
                    case '*':
                        return p.multiply(q);
                    default:
                        return p.divide(q, MathContext.DECIMAL64);
                }
            }, t, null);
        }

        Expr unary() {
            if (accept("-")) {
                Expr e = unary();
                Fn a = e.fn;
                DataType t = e.type.isNumber() ? e.type : DataType.BigDecimalType;
                return new Expr(r -> {
                    Object v = a.eval(r);
                    if (v == null) {
                        return null;
                    }
                    if (v instanceof Integer || v instanceof Long) {
                        return -((Number) v).longValue();
                    }
                    return ((BigDecimal) DataType.BigDecimalType.convert(v)).negate();
                }, t, null);
            }
            return primary();
        }

        Expr primary() {
            String t = next();
            char c = t.charAt(0);
            if (c == '\'') {
                String s = t.substring(1);
                return new Expr(r -> s, DataType.StringType, null);
            }
            if (Character.isDigit(c) || c == '.') {
                Object v;
                DataType type;
                if (t.endsWith("L") || t.endsWith("l")) {
                    v = Long.valueOf(t.substring(0, t.length() - 1));
                    type = DataType.LongType;
                } else if (t.contains(".")) {
                    v = new BigDecimal(t);
                    type = DataType.BigDecimalType;
                } else {
                    long n = Long.parseLong(t);
                    v = n == (int) n ? (Object) (int) n : (Object) n;
                    type = DataType.of(v);
                }
                return new Expr(r -> v, type, null);
            }
            if ("(".equals(t)) {
                Expr e = expr();
                expect(")");
                return new Expr(e.fn, e.type, null);
            }
            String lower = t.toLowerCase(Locale.ROOT);
            if ("null".equals(lower)) {
                return new Expr(r -> null, DataType.AnyType, null);
            }
            if ("true".equals(lower) || "false".equals(lower)) {
                Boolean b = "true".equals(lower);
                return new Expr(r -> b, DataType.BooleanType, null);
            }
            if ("case".equals(lower)) {
                return caseWhen();
            }
            if (accept("(")) {
                return function(lower);
            }
            int i = meta.getFieldIndex(t);
            if (i < 0) {
                throw new IllegalArgumentException("Unknown field '" + t + "' in: " + String.join(" ", toks));
            }
            return new Expr(r -> r[i], meta.getDataType(i), meta.getField(i).getName());
        }

        Expr caseWhen() {
            List<Fn> conds = new ArrayList<>();
            List<Fn> vals = new ArrayList<>();
            DataType type = DataType.AnyType;
            while (accept("when")) {
                conds.add(expr().fn);
                expect("then");
                Expr v = expr();
                vals.add(v.fn);
                type = wider(type, v.type);
            }
            Fn other = r -> null;
            if (accept("else")) {
                Expr v = expr();
                other = v.fn;
                type = wider(type, v.type);
            }
            expect("end");
            Fn elseFn = other;
            return new Expr(r -> {
                for (int k = 0; k < conds.size(); k++) {
                    if (isTrue(conds.get(k).eval(r))) {
                        return vals.get(k).eval(r);
                    }
                }
                return elseFn.eval(r);
            }, type, null);
        }

        Expr function(String name) {
            List<Fn> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(expr().fn);
                } while (accept(","));
                expect(")");
            }
            if ("concat".equals(name)) {
                return new Expr(r -> {
                    StringBuilder b = new StringBuilder();
                    for (Fn f : args) {
                        Object v = f.eval(r);
                        if (v != null) {
                            b.append(DataType.StringType.convert(v));
                        }
                    }
                    return b.toString();
                }, DataType.StringType, null);
            }
            // Only concat() is evaluated in this stub, and any other function name throws, whereas
            // the platform's expression language accepts many more functions.
            throw new IllegalArgumentException("Unsupported function " + name + "() in: " + String.join(" ", toks));
        }
    }
}
