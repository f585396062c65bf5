/*
 * Compiles an amount expression once into a tree of lambda nodes and evaluates it for each query
 * row. Compile resolves each variable to a SourceBillFieldMode for getVars and parses the text
 * with the nested recursive-descent Parser. It also records in valueMode whether any function call
 * was seen. GetVchFldValue then looks up each variable through the caller's alias map. Compile
 * must run before evaluation; otherwise the result is null.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.FormulaMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 金额取值公式，如 "entryentity.amount"、"amount - tax"、"abs(amount)"：
 * 变量为源单字段，支持 + - * /、括号、数值常量及函数 abs、round、max、min
 */
public class AmountGetHandle {

    private final ISingleTaskContext taskContext;
    private final String amountExpr;
    private final List<IVariableMode> vars = new ArrayList<>(4);
    /**
     * Mode for the whole expression; its funCall flag is true only after a parse that found a
     * function call.
     */
    private IVariableMode valueMode;
    private Node formula;

    private interface Node {
        BigDecimal eval(Row row, Map<String, String> fieldAlias);
    }

    public AmountGetHandle(ISingleTaskContext taskContext, String amountExpr) {
        this.taskContext = taskContext;
        this.amountExpr = amountExpr;
    }

    public void Compile() {
        // Resets first so that a repeated Compile starts clean, and so that a blank expression or
        // a parse error leaves no formula and a mode without function calls.
        vars.clear();
        formula = null;
        valueMode = new FormulaMode(amountExpr, false);
        // 公式为空时没有变量，由调用方提示公式不正确
        if (StringUtils.isBlank(amountExpr)) {
            return;
        }
        for (String var : FormulaEngine.extractVariables(amountExpr)) {
            // Names that the bill does not resolve are not added to vars.
            SourceBillFieldMode mode = SourceBillFieldMode.create(taskContext.getSrcEntityType(), var);
            if (mode != null) {
                vars.add(mode);
            }
        }
        Parser parser = new Parser(amountExpr);
        // Throws KDBizException on a syntax error or an unknown function, which leaves formula
        // null and valueMode without function calls.
        formula = parser.parse();
        valueMode = new FormulaMode(amountExpr, parser.funCall);
    }

    public List<IVariableMode> getVars() {
        return vars;
    }

    public IVariableMode getValueMode() {
        return valueMode;
    }

    /**
     * 按查询结果行计算金额；fieldAlias 为变量名到结果列名的映射，字段值为空按 0 计
     */
    public Object GetVchFldValue(Row row, Map<String, String> fieldAlias) {
        return formula == null ? null : formula.eval(row, fieldAlias);
    }

    private static BigDecimal value(Row row, Map<String, String> fieldAlias, String var) {
        // Maps a variable to its result column. A missing alias throws, a null cell counts as
        // zero, and other non-BigDecimal values go through toString, so an Integer 5 becomes 5.
        String alias = fieldAlias.get(var);
        if (alias == null) {
            throw error(ResManager.loadKDString("金额取值公式中的[%s]不是单据字段", "AmountGetHandle_0",
                    "fi-frm-common", new Object[0]), var);
        }
        Object v = row.get(alias);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    private static KDBizException error(String format, Object arg) {
        // The error code is the index of ReconcilationResultEnum.error, and format holds one %s
        // that is filled with arg.
        return new KDBizException(new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()),
                String.format(format, arg)));
    }

    private static Node function(String name, List<Node> args) {
        // Names are matched without regard to case and by argument count. Any other combination
        // returns null, which primary turns into a parse error.
        String fn = name.toLowerCase();
        int n = args.size();
        if (n == 1 && "abs".equals(fn)) {
            return (r, a) -> args.get(0).eval(r, a).abs();
        }
        if ((n == 1 || n == 2) && "round".equals(fn)) {
            // The scale comes from the integer part of the second argument, evaluated for each
            // row, with HALF_UP rounding: round(2.345, 2) gives 2.35 and round(2.5) gives 3.
            return (r, a) -> args.get(0).eval(r, a).setScale(n == 1 ? 0 : args.get(1).eval(r, a).intValue(),
                    RoundingMode.HALF_UP);
        }
        if (n > 0 && ("max".equals(fn) || "min".equals(fn))) {
            return (r, a) -> {
                BigDecimal result = args.get(0).eval(r, a);
                for (int i = 1; i < n; i++) {
                    BigDecimal v = args.get(i).eval(r, a);
                    // fn is fixed at parse time, so the lambda only chooses between max and min;
                    // max(3, 7, 5) gives 7.
                    result = "max".equals(fn) ? result.max(v) : result.min(v);
                }
                return result;
            };
        }
        return null;
    }

    /** 递归下降解析：expr = term {(+|-) term}，term = unary {(*|/) unary} */
    private static final class Parser {
        private final String s;
        private int pos;
        /**
         * Set by primary when a function call is parsed, and read by Compile after parse returns.
         */
        private boolean funCall;

        Parser(String s) {
            this.s = s;
        }

        Node parse() {
            Node node = expr();
            // Any non-blank text left after a full expression, as in "a b", is rejected.
            if (peek() != 0) {
                throw fail();
            }
            return node;
        }

        private Node expr() {
            Node node = term();
            while (true) {
                // Copies node into an effectively final local for the lambda. Each new node wraps
                // the previous one, which makes + and - left-associative: 2 - 3 - 4 evaluates as
                // (2 - 3) - 4 = -5.
                Node left = node;
                if (eat('+')) {
                    Node right = term();
                    node = (r, a) -> left.eval(r, a).add(right.eval(r, a));
                } else if (eat('-')) {
                    Node right = term();
                    node = (r, a) -> left.eval(r, a).subtract(right.eval(r, a));
                } else {
                    return node;
                }
            }
        }

        private Node term() {
            Node node = unary();
            while (true) {
                Node left = node;
                if (eat('*')) {
                    Node right = unary();
                    node = (r, a) -> left.eval(r, a).multiply(right.eval(r, a));
                } else if (eat('/')) {
                    Node right = unary();
                    // DECIMAL128 rounds quotients to 34 digits, so 1 / 3 does not throw for a
                    // result that never terminates; a zero divisor still throws
                    // ArithmeticException.
                    node = (r, a) -> left.eval(r, a).divide(right.eval(r, a), MathContext.DECIMAL128);
                } else {
                    return node;
                }
            }
        }

        private Node unary() {
            // Unary signs bind tighter than * and / and may repeat, so --a is a.
            if (eat('-')) {
                Node node = unary();
                return (r, a) -> node.eval(r, a).negate();
            }
            return eat('+') ? unary() : primary();
        }

        private Node primary() {
            // peek has already skipped whitespace, so start below points at the token itself.
            char c = peek();
            if (eat('(')) {
                Node node = expr();
                if (!eat(')')) {
                    throw fail();
                }
                return node;
            }
            int start = pos;
            // Digits and dots are taken greedily, so .5 and 12.50 are both constants.
            if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal constant = new BigDecimal(s.substring(start, pos));
                return (r, a) -> constant;
            }
            if (!Character.isJavaIdentifierStart(c)) {
                throw fail();
            }
            // Dots belong to the name, so entryentity.amount is one variable; a following ( makes
            // the name a function call instead.
            while (pos < s.length() && (Character.isJavaIdentifierPart(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            String name = s.substring(start, pos);
            if (!eat('(')) {
                return (r, a) -> value(r, a, name);
            }
            List<Node> args = new ArrayList<>(2);
            // An immediate ) gives an empty argument list, which function rejects for every name.
            if (!eat(')')) {
                do {
                    args.add(expr());
                } while (eat(','));
                if (!eat(')')) {
                    throw fail();
                }
            }
            Node fn = function(name, args);
            if (fn == null) {
                throw fail();
            }
            funCall = true;
            return fn;
        }

        /** 下一个非空白字符，结束时为 0 */
        private char peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        private boolean eat(char c) {
            if (peek() == c) {
                // Advances only on a match, so callers can try several alternatives in turn.
                pos++;
                return true;
            }
            return false;
        }

        private KDBizException fail() {
            return error(ResManager.loadKDString("金额取值公式不正确：%s", "AmountGetHandle_1",
                    "fi-frm-common", new Object[0]), s);
        }
    }
}
