/* Stand-in for the host platform's log factory: every logger writes to stderr. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable e) {
            // Non-ERROR levels print only when the system property host.verbose is true, not per
            // logging configuration as on the platform.
            if (!"ERROR".equals(level) && !Boolean.getBoolean("host.verbose")) {
                return;
            }
            System.err.println(level + " [" + name + "] " + msg);
            if (e != null) {
                e.printStackTrace();
            }
        }

        private static String format(String format, Object... args) {
            StringBuilder sb = new StringBuilder(String.valueOf(format));
            for (Object arg : args) {
                int at = sb.indexOf("{}");
                if (at < 0) {
                    sb.append(' ').append(arg);
                } else {
                    sb.replace(at, at + 2, String.valueOf(arg));
                }
            }
            return sb.toString();
        }

        public void info(String msg) {
            write("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            write("INFO", format(format, args), null);
        }

        public void warn(String format, Object... args) {
            write("WARN", format(format, args), null);
        }

        public void error(String msg) {
            write("ERROR", msg, null);
        }

        public void error(String msg, Throwable e) {
            write("ERROR", msg, e);
        }

        public void error(String format, Object... args) {
            write("ERROR", format(format, args), null);
        }

        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), e);
        }

        /**
         * Always false here, even under host.verbose, unlike the platform's configured level.
         */
        public boolean isDebugEnabled() {
            return false;
        }

        public void debug(String msg) {
            write("DEBUG", msg, null);
        }
    }
}
