package info.dravedor.got.merge;

import static info.dravedor.got.merge.TestSupport.*;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

/** PostgreSQL folds unquoted names to lower case and keeps index names per schema. */
public class PostgreSQLTest extends JobTests {

    @Override
    protected Database open() {
        return DatabaseFactory.createDatabase("jdbc:postgresql://" + PG_HOST + "got_test", PG_USER, PG_PASSWORD, null);
    }
}
