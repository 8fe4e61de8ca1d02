/*
 * Shared JUnit tests for the merge jobs and the Database calls that scripts use, run once per
 * database by each subclass's open method. Each test builds tables from the v1 or v2 dictionary
 * and changes them by hand or fills them with rows. It then runs validation, table sync, data
 * validation or modification, and checks the monitor's messages and exceptions, the rows left, or
 * the calls recorded.
 */
package info.dravedor.got.merge;

import static info.dravedor.got.merge.TestSupport.*;
import static org.junit.Assert.*;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.database.Database;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/** The jobs of MergeDatabaseImpl and the Database calls a caller uses, on each database that runs here. */
public abstract class JobTests extends RoundTripTests {

    @Test
    public void validateReportsExactlyTheHandChanges() {
        // Three hand changes follow: the Fax column is dropped, NameIdx is dropped, and Name is
        // widened to 90 by applying an edited copy of the dictionary field.
        createV1Tables();
        database.dropColumn("Customer", "Fax");
        database.dropIndex("Customer", "NameIdx");
        TableField name = v1.readerTable("Customer").getTableFieldByName("Name");
        name.setMax_length(90);
        database.changeColumn(name);

        RecordingMonitor monitor = validate(v1);
        List<String> messages = monitor.messages;

        // Exactly one message per hand change. The widened Name must be reported with the
        // dictionary length 60 against the database length 90.
        assertEquals(messages.toString(), 3, messages.size());
        assertEquals(1, monitor.about("Fax").size());
        assertEquals(1, monitor.about("NameIdx").size());
        assertTrue(messages.toString(), messages.contains("【Customer】表【Name】字段长度【GOT：60，数据库：90】不一致"));
    }

    @Test
    public void syncCreatesAlignsAndThenLeavesTableAlone() {
        Table orders = v1.readerTable("Orders");
        // The first sync on a table that does not exist must create it.
        merge.syncDatabaseTable(orders, database);
        assertTrue(database.exitTable("Orders"));

        // Customer is created from v1 and filled with rows, then synced to the v2 layout, which
        // must alter it in place.
        database.createTable(v1.readerTable("Customer"));
        insertV1Rows(database, Date.valueOf("1999-01-01"), "m1", "D2");
        Table customer = v2.readerTable("Customer");
        merge.syncDatabaseTable(customer, database);

        RecordingMonitor monitor = validate(v2);
        // After the sync, validation against v2 finds nothing on Customer, and the rows keep their
        // values.
        assertEquals(Collections.emptyList(), monitor.about("Customer"));
        assertEquals(Arrays.asList("1|Alice|1.5000|m1", "2|Bob|2.2500|short"),
                rows(database, "SELECT RecId, Name, Amount, Memo FROM Customer ORDER BY RecId"));

        List<String> calls = new ArrayList<>();
        // A second sync goes through a recording wrapper. Any recorded call starting with create,
        // drop, change, rename or execute would count as a schema change and fail the test.
        merge.syncDatabaseTable(customer, recording(database, calls));
        List<String> changes = new ArrayList<>();
        calls.stream().filter(call -> call.matches("(create|drop|change|rename|execute).*")).forEach(changes::add);
        assertEquals(Collections.emptyList(), changes);
    }

    @Test
    public void syncRefusesToNarrowLongerData() {
        createV1Tables();
        // A 150-character Memo cannot fit the v2 Memo column of 100. Sync must throw an
        // ERPException naming Memo and leave the 150 characters in place.
        insertV1Rows(database, Date.valueOf("1999-01-01"), StringUtils.repeat("m", 150), "D2");
        try {
            merge.syncDatabaseTable(v2.readerTable("Customer"), database);
            fail("narrowed Memo below its data");
        } catch (ERPException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Memo"));
        }
        assertEquals(150, database.maximumLength("Customer", "Memo"));
    }

    @Test
    public void dataValidationReportsOverflowAndBrokenUniqueIndex() {
        createV1Tables();
        // A 150-character Memo, with both rows in dept D1, makes two problems for v2: Memo shrinks
        // from 200 to 100, and DeptIdx becomes unique while its values repeat.
        insertV1Rows(database, null, StringUtils.repeat("m", 150), "D1");
        RecordingMonitor monitor = new RecordingMonitor();

        merge.validateDatabaseData(v1, v2, database, monitor);

        // Data problems arrive as monitor messages in index and field order, not as exceptions.
        assertEquals(Collections.emptyList(), monitor.exceptions);
        assertEquals(Arrays.asList("【Customer】表【Memo】字段长度改小【200-->100】，存在数据溢出",
                "【Customer】表【DeptIdx】索引修改为唯一索引，数据不满足唯一性"), monitor.messages);
    }

    @Test
    public void failingScriptRollsBackAndReachesOnException() {
        createV1Tables();
        insertV1Rows(database, null, "m1", "D2");
        // The script deletes row 1 and then throws, so the deletion must not survive.
        MergeData failing = new AbstractMergeData() {
            @Override
            public void before(Database sqlDatabase) {
                sqlDatabase.execute("DELETE FROM Customer WHERE RecId = ?", new Object[] {1});
                throw new IllegalStateException("script failed");
            }

            @Override
            public void after(Database sqlDatabase) {
            }
        };
        RecordingMonitor monitor = new RecordingMonitor();

        merge.modifyDatabase(allTableIds(v1, v2), v1, v2, database, Collections.singletonList(failing), monitor);

        // The failure must reach onException and completion must still be signalled. Both rows
        // remain, and Note still exists.
        assertEquals("script failed", monitor.exceptions.get(0).getMessage());
        assertTrue(monitor.completed);
        assertEquals(2, database.getRowCount("Customer"));
        assertTrue(database.exitTable("Note"));
    }

    @Test
    public void databaseCallsThatScriptsUse() {
        createV1Tables();
        // With no rows, the maximum scale is 0.
        assertEquals(0, database.maximumScale("Customer", "Amount"));
        insertV1Rows(database, null, "m1", "D1");
        // Named parameters set Bob's row (code C2) to Amount 2.5, which makes the maximum scale 1.
        database.execute("UPDATE Customer SET Amount = :amount WHERE Code = :code", params("amount", 2.5, "code", "C2"));

        assertEquals(Collections.singletonList("Bob"), rows(database, "SELECT Name FROM Customer WHERE Code = :code", params("code", "C2")));
        assertEquals(Collections.singletonList("Alice"), rows(database, "SELECT Name FROM Customer WHERE RecId = ?", 1));
        // Both rows have dept D1, so Dim_Dept alone repeats, while Dim_Dept together with
        // Dim_Project is unique.
        assertFalse(database.isUniqueColumn("Customer", new String[] {"Dim_Dept"}));
        assertTrue(database.isUniqueColumn("Customer", new String[] {"Dim_Dept", "Dim_Project"}));
        assertEquals(2, database.getRowCount("Customer"));
        assertEquals(1, database.queryColumnDataNullCount("Customer", "Birthday"));
        // The longest Name is Alice, at 5 characters.
        assertEquals(5, database.maximumLength("Customer", "Name"));
        assertEquals(1, database.maximumScale("Customer", "Amount"));
        // The match ignores case because databases differ in the case they report table names in.
        assertTrue(database.readTables().stream().anyMatch("Customer"::equalsIgnoreCase));

        // A timestamped name avoids clashing with a database left by an earlier run. The finally
        // block drops it even if the assertion fails.
        String created = "got_created_" + System.currentTimeMillis();
        assertFalse(database.exitDatabase(created));
        database.createDatabase(created);
        try {
            assertTrue(database.exitDatabase(created));
        } finally {
            database.execute("DROP DATABASE " + created);
        }
    }
}
