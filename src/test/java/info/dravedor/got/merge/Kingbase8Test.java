package info.dravedor.got.merge;

import static info.dravedor.got.merge.TestSupport.*;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

/**
 * Kingbase8 through its own driver against the PostgreSQL server; simple query mode keeps the
 * driver's own parameter type ids away from that server.
 */
public class Kingbase8Test extends RoundTripTests {

    @Override
    protected Database open() {
        return DatabaseFactory.createDatabase("jdbc:kingbase8://" + PG_HOST + "got_test_kb?preferQueryMode=simple",
                PG_USER, PG_PASSWORD, null);
    }
}
