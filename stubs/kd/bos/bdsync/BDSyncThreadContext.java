/* Stand-in for the host platform's base-data sync context: marks the current thread with a scene until closed. */
package kd.bos.bdsync;

public class BDSyncThreadContext implements AutoCloseable {

    private static final ThreadLocal<String> SCENE = new ThreadLocal<>();

    private final String before;

    private BDSyncThreadContext(String scene) {
        this.before = SCENE.get();
        SCENE.set(scene);
    }

    public static BDSyncThreadContext create(String scene) {
        return new BDSyncThreadContext(scene);
    }

    @Override
    public void close() {
        if (before == null) {
            SCENE.remove();
        } else {
            SCENE.set(before);
        }
    }
}
