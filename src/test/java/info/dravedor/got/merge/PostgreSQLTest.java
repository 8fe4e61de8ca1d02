/*
 * Runs JobTests against PostgreSQL and adds a modification case in which an index loses a column
 * that the target dictionary removes.
 */
package info.dravedor.got.merge;

import static info.dravedor.got.merge.TestSupport.*;
import static org.junit.Assert.*;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PostgreSQL folds unquoted names to lower case and keeps index names per schema. */
public class PostgreSQLTest extends JobTests {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Override
    protected Database open() {
        return DatabaseFactory.createDatabase("jdbc:postgresql://" + PG_HOST + "got_test", PG_USER, PG_PASSWORD, null);
    }

    /**
     * Builds Box with RecId, Shelf and an optional extra field, plus PlaceIdx over Shelf and
     * optional extra items. Empty strings give a Box without Slot whose PlaceIdx covers Shelf
     * alone.
     */
    private static LocalDatadictionary box(File folder, String slotField, String placeItems) throws Exception {
        return dictionary(folder, "tables/Box.xml", "<Table id=\"B\" name=\"Box\"><TableFields>"
                + "<TableField id=\"B1\" name=\"RecId\" type=\"Long\"/>"
                + "<TableField id=\"B2\" name=\"Shelf\" type=\"String\"><Property name=\"StringSize\">10</Property></TableField>"
                + slotField + "</TableFields><TableIndexes>"
                + "<TableIndex id=\"BI1\" name=\"RecIdx\"><Property name=\"Unique\">true</Property><TableIndexItem name=\"RecId\"><Property name=\"Field\" innerid=\"B1\"/></TableIndexItem></TableIndex>"
                + "<TableIndex id=\"BI2\" name=\"PlaceIdx\"><TableIndexItem name=\"Shelf\"><Property name=\"Field\" innerid=\"B2\"/></TableIndexItem>"
                + placeItems + "</TableIndex></TableIndexes></Table>");
    }

    @Test
    public void modifyDropsAChangedIndexBeforeTheFieldItHolds() throws Exception {
        // The source has Slot, with PlaceIdx over Shelf and Slot. The target drops Slot and keeps
        // PlaceIdx on Shelf only.
        LocalDatadictionary source = box(folder.newFolder("source"),
                "<TableField id=\"B3\" name=\"Slot\" type=\"String\"><Property name=\"StringSize\">10</Property></TableField>",
                "<TableIndexItem name=\"Slot\"><Property name=\"Field\" innerid=\"B3\"/></TableIndexItem>");
        LocalDatadictionary target = box(folder.newFolder("target"), "", "");
        // Sync first builds the source layout in the database.
        merge.syncDatabaseTable(source.readerTable("Box"), database);
        RecordingMonitor monitor = new RecordingMonitor();

        merge.modifyDatabase(Collections.singleton("B"), source, target, database, null, monitor);

        // The job must deal with PlaceIdx before it drops Slot. It must raise no exception and
        // leave a database that validates against the target with no messages.
        assertEquals(Collections.emptyList(), monitor.exceptions);
        assertEquals(Collections.emptyList(), validate(target).messages);
    }
}
