/* Stand-in for the host platform's database access: runs SQL on one embedded H2 database, loaded with the project's schema. */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

public class DB {
    private static final String URL = "jdbc:h2:mem:frm;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE";
    private static final AtomicLong IDS = new AtomicLong(100000000000L);
    private static volatile boolean schemaLoaded;

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static Connection newConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!schemaLoaded) {
            loadSchema(connection);
        }
        return connection;
    }

    private static synchronized void loadSchema(Connection connection) throws SQLException {
        if (schemaLoaded) {
            return;
        }
        try (InputStream in = DB.class.getResourceAsStream("/frm-schema.sql");
             Statement st = connection.createStatement()) {
            if (in != null) {
                String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                for (String sql : script.split(";")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        schemaLoaded = true;
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private static <T> T withConnection(Work<T> work) {
        try {
            Connection tx = TX.current();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection connection = newConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /**
     * The route is ignored in this stub, so every query runs on the one embedded H2 database,
     * while the platform's DB uses the route to pick the database the SQL runs on.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    Field[] fields = new Field[md.getColumnCount()];
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), typeOf(md.getColumnType(i + 1)));
                    }
                    DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
                    while (rs.next()) {
                        Object[] values = new Object[fields.length];
                        for (int i = 0; i < values.length; i++) {
                            Object value = rs.getObject(i + 1);
                            values[i] = value instanceof Timestamp ? new java.util.Date(((Timestamp) value).getTime()) : value;
                        }
                        builder.append(values);
                    }
                    return builder.build();
                }
            }
        });
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return DataType.BigDecimalType;
            case Types.DATE:
            case Types.TIMESTAMP:
                return DataType.DateType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    /**
     * As with queries, the route is ignored in this stub and the statement always runs on the
     * embedded database, unlike the platform, which runs it on the database the route names.
     */
    public static boolean execute(DBRoute route, String sql, Object... params) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    /**
     * The route is ignored in this stub as well, so the whole batch runs on the embedded database
     * rather than on the database the platform would choose from the route.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }
}
