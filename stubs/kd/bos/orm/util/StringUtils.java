/* Stand-in for the host platform's ORM string helper: a null-safe emptiness check. */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
