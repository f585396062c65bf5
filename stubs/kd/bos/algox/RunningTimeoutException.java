/* Stand-in for the host platform's error for a job session that exceeded its timeout. */
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {
    public RunningTimeoutException(String message) {
        super(message);
    }
}
