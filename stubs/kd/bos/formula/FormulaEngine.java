/* Stand-in for the host platform's formula engine: lists the variables a formula refers to. */
package kd.bos.formula;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class FormulaEngine {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is",
            "null", "true", "false", "like", "between", "case", "when", "then", "else", "end"));

    /** Field names in the formula (dotted ones whole), skipping literals, function names and keywords. */
    public static String[] extractVariables(String expr) {
        Set<String> vars = new LinkedHashSet<>();
        int i = 0;
        int n = expr == null ? 0 : expr.length();
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"') {
                int end = expr.indexOf(c, i + 1);
                i = end < 0 ? n : end + 1;
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < n && (Character.isJavaIdentifierPart(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    i++;
                }
                String name = expr.substring(start, i);
                int next = i;
                while (next < n && Character.isWhitespace(expr.charAt(next))) {
                    next++;
                }
                boolean function = next < n && expr.charAt(next) == '(';
                if (!function && !KEYWORDS.contains(name.toLowerCase())) {
                    vars.add(name);
                }
            } else {
                i++;
            }
        }
        return vars.toArray(new String[0]);
    }
}
