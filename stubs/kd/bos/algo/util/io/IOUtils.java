/* Stand-in for the host platform's IO helper: closes several resources, skipping nulls and ignoring close failures. */
package kd.bos.algo.util.io;

public class IOUtils {
    private IOUtils() {
    }

    public static void closeAll(AutoCloseable... resources) {
        for (AutoCloseable c : resources) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // a failed close does not stop the others
                }
            }
        }
    }
}
