/* Stand-in for the host platform's transactions: requiresNew opens its own H2 transaction for this thread, notSupported suspends it. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.newConnection();
            connection.setAutoCommit(false);
            return push(new TXHandle(connection));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null));
    }

    /** The connection of this thread's current transaction, or null outside one. */
    public static Connection current() {
        TXHandle top = HANDLES.get().peek();
        return top == null ? null : top.connection;
    }

    private static TXHandle push(TXHandle handle) {
        HANDLES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        HANDLES.get().remove(handle);
    }
}
