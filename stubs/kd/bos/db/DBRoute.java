/* Stand-in for the host platform's database route: every route names the one embedded H2 database. */
package kd.bos.db;

public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
