/*
 * Runs the merge job on a database each subclass opens: every test starts with all tables dropped,
 * creates the v1 tables, and then either validates them against v1 or modifies them to v2 with a
 * before/after script and checks validation and the rows that remain.
 */
package info.dravedor.got.merge;

import static info.dravedor.got.merge.TestSupport.*;
import static org.junit.Assert.*;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Creating a dictionary's tables and applying a new version, on each database. */
public abstract class RoundTripTests {

    protected Database database;

    protected final MergeDatabaseImpl merge = new MergeDatabaseImpl();

    protected final LocalDatadictionary v1 = dictionary("v1");

    protected final LocalDatadictionary v2 = dictionary("v2");

    /**
     * Called before each test; the database it returns is emptied of all tables, so it must point
     * at a scratch database.
     */
    protected abstract Database open();

    @Before
    public void openEmptyDatabase() {
        database = open();
        dropAllTables(database);
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    /**
     * Fails the test if validation reported any exception or never signalled completion; the
     * monitor's messages hold the differences found, so an empty list means the tables match the
     * dictionary.
     */
    protected RecordingMonitor validate(LocalDatadictionary dictionary) {
        RecordingMonitor monitor = new RecordingMonitor();
        merge.validateGotDatabase(dictionary, database, monitor);
        assertEquals(Collections.emptyList(), monitor.exceptions);
        assertTrue(monitor.completed);
        return monitor;
    }

    protected void createV1Tables() {
        v1.readerTables().forEach(database::createTable);
    }

    @Test
    public void createdTablesValidateClean() {
        createV1Tables();
        assertEquals(Collections.emptyList(), validate(v1).messages);
    }

    /** Before/after scripts of the kind that MergeDBData subclasses. */
    static class CustomerScript extends MergeDBData {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void beforeModifySchema(Database sqlDatabase) {
            // Runs only when the recorded "app" version is below 1.1.0; the test records 1.0.0, so
            // Alice's Tel becomes 999 before the column is renamed, which is why her v2 row reads
            // 999 under Phone.
            if (versionCompare(getLayerSourceVersion("app"), "1.1.0") < 0) {
                sqlDatabase.execute("UPDATE Customer SET Tel = ? WHERE RecId = ?", new Object[] {"999", 1});
            }
            calls.add("before");
        }

        @Override
        protected void afterModifySchema(Database sqlDatabase) {
            // Runs after the schema change with a named parameter, giving Alice's null Birthday a
            // value while Bob's 2000-01-01 stays.
            sqlDatabase.execute("UPDATE Customer SET Birthday = :day WHERE Birthday IS NULL",
                    params("day", Date.valueOf("2001-02-03")));
            calls.add("after");
        }
    }

    /**
     * Sorted union of table ids, so a table present in only one version is still passed to the
     * merge, and an id in both appears once.
     */
    protected static Set<String> allTableIds(LocalDatadictionary... dictionaries) {
        Set<String> ids = new TreeSet<>();
        for (LocalDatadictionary dictionary : dictionaries) {
            dictionary.readerTables().forEach(table -> ids.add(table.getTableId()));
        }
        return ids;
    }

    @Test
    public void modifyAppliesV2KeepsRowsAndRunsScripts() {
        createV1Tables();
        // Alice gets a null birthday and memo m1, Bob department D2.
        insertV1Rows(database, null, "m1", "D2");
        CustomerScript script = new CustomerScript();
        script.setSourceVersion(Collections.singletonMap("app", "1.0.0"));
        RecordingMonitor monitor = new RecordingMonitor();

        merge.modifyDatabase(allTableIds(v1, v2), v1, v2, database, Collections.singletonList(script), monitor);

        assertEquals(Collections.emptyList(), monitor.exceptions);
        // Each script method must run exactly once, before first and after second.
        assertEquals(Arrays.asList("before", "after"), script.calls);
        assertEquals(Collections.emptyList(), validate(v2).messages);
        assertEquals(Arrays.asList("999|Alice|2001-02-03", "456|Bob|2000-01-01"),
                rows(database, "SELECT Phone, Name, Birthday FROM Customer ORDER BY RecId"));
        assertEquals(Collections.singletonList("O1"), rows(database, "SELECT OrderNo FROM SalesOrder"));
        assertFalse(database.exitTable("Note"));
    }
}
