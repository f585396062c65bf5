/* Stand-in for the host platform's instance info: the id of this JVM (property host.instance, else pid@host). */
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {

    private static final String ID = System.getProperty("host.instance", ManagementFactory.getRuntimeMXBean().getName());

    public static String getInstanceId() {
        return ID;
    }
}
