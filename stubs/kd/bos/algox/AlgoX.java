/* Stand-in for the host platform's distributed job entry point: sessions run in-process on the DataSet engine. */
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String algoKey, String jobName) {
        return new JobSession(jobName);
    }
}
