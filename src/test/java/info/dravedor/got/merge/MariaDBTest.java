/*
 * Runs JobTests against MariaDB through a MySQL URL and adds MySQL-specific cases. These cover
 * opening a Database by connection, DataSource, data-area name and dev area; the 3072-byte index
 * key limit; column names of namespaced fields and component items; waiting on a locked table; and
 * column reordering. The extra dictionaries are built from XML strings in the per-test temporary
 * folder with the dictionary helper and read back as LocalDatadictionary.
 */
package info.dravedor.got.merge;

import static info.dravedor.got.merge.TestSupport.*;
import static org.junit.Assert.*;

import dravedor.erp.framework.core.DravedorEnvironment;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.database.DatabaseType;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** MariaDB through the MySQL driver: the jobs, the ways to open a database and MySQL's own rules. */
public class MariaDBTest extends JobTests {

    /**
     * The database under test. It is also written into the data-area files, so opening by area
     * name reaches the same database.
     */
    private static final String URL = MYSQL + "got_test";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Override
    protected Database open() {
        // Tables whose names match the regular expression ignored_.* are left out of readerTables
        // for databases opened here.
        return DatabaseFactory.createDatabase(URL, MYSQL_USER, MYSQL_PASSWORD, Collections.singletonList("ignored_.*"));
    }

    /**
     * Writes the two files a data area is opened from, under the container folder. The first is
     * the area's own file with the Hibernate connection URL, user and password. The second is
     * DataArea.xml, which names this area as the default and leaves the dev area empty.
     */
    private static void writeDataArea(File container, String name, String dataArea) throws Exception {
        FileUtils.writeStringToFile(new File(container, "WEB-INF/config/dataArea/dataArea." + name + ".xml"),
                "<dataArea><hibernate-configuration><session-factory>"
                        + "<property name=\"hibernate.connection.url\">" + URL + "</property>"
                        + "<property name=\"hibernate.connection.username\">" + MYSQL_USER + "</property>"
                        + "<property name=\"hibernate.connection.password\">" + MYSQL_PASSWORD + "</property>"
                        + "</session-factory></hibernate-configuration></dataArea>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(container, "WEB-INF/config/DataArea.xml"),
                "<configuration><section name=\"general-configuration\">"
                        + "<property name=\"dravedor.framework.data.dev_data_area\"></property>"
                        + "<property name=\"dravedor.framework.data.default_data_area\">" + dataArea + "</property>"
                        + "</section></configuration>", StandardCharsets.UTF_8);
    }

    @Test
    public void opensByEveryMeansAndLeavesIgnoredTablesOut() throws Exception {
        // The scratch table exists in the database but matches the ignore pattern.
        database.execute("CREATE TABLE ignored_scratch (RecId bigint)");
        createV1Tables();
        // readTables lists every table, including the ignored one, while readerTables skips it and
        // leaves three.
        assertTrue(database.readTables().contains("ignored_scratch"));
        assertEquals(3, database.readerTables().size());

        try (Connection connection = DriverManager.getConnection(URL, MYSQL_USER, MYSQL_PASSWORD)) {
            // Opened over a caller's connection with no ignore list, readerTables sees all four
            // tables. Closing this Database must leave the caller's connection open.
            Database byConnection = DatabaseFactory.createDatabase(connection, null);
            assertEquals(4, byConnection.readerTables().size());
            byConnection.close();
            assertFalse(connection.isClosed());
        }
        // Opened from a plain DataSource, the database must still be detected as the MySQL type.
        Database byDataSource = DatabaseFactory.createDatabase(new DriverManagerDataSource(URL, MYSQL_USER, MYSQL_PASSWORD), null);
        assertEquals(DatabaseType.MySQL, byDataSource.getDatabaseType());

        File container = folder.newFolder("container");
        writeDataArea(container, "area", "area");
        // Points the container directory property at the temporary folder so data-area lookup
        // reads the files written above. The previous value is put back in the finally block, or
        // cleared if there was none.
        String previous = System.setProperty(DravedorEnvironment.CONTAINER_DIR_PROPERTY, container.getPath());
        try {
            // Opening by area name must reach got_test, the database in the written URL.
            Database byName = DatabaseFactory.createDatabaseFromDataArea("area", (List<String>) null);
            assertEquals("got_test", byName.getDatabaseName());
            byName.close();
            // The dev area is left empty, yet opening by dev area must reach a database holding
            // Customer.
            Database byDevArea = DatabaseFactory.createDatabaseByDevDataArea(null);
            assertTrue(byDevArea.exitTable("Customer"));
            byDevArea.close();
            try {
                // An area with no file must fail with a message naming that area.
                DatabaseFactory.createDatabaseFromDataArea("missing", (List<String>) null);
                fail("opened a data area without settings");
            } catch (RuntimeException e) {
                assertEquals("账套【missing】配置文件不存在。", e.getMessage());
            }
        } finally {
            if (previous == null) {
                System.clearProperty(DravedorEnvironment.CONTAINER_DIR_PROPERTY);
            } else {
                System.setProperty(DravedorEnvironment.CONTAINER_DIR_PROPERTY, previous);
            }
        }
    }

    @Test
    public void indexOfExactly3072BytesPassesTheKeyLimitAndALongerOneIsReported() throws Exception {
        // At four bytes per character, A's 768 characters give an index of exactly 3072 bytes. B's
        // 769 give 3076, one character over the limit.
        LocalDatadictionary wide = dictionary(folder.newFolder("wide"), "tables/Wide.xml",
                "<Table id=\"W\" name=\"Wide\"><TableFields>"
                        + "<TableField id=\"W1\" name=\"RecId\" type=\"Long\"/>"
                        + "<TableField id=\"W2\" name=\"A\" type=\"String\"><Property name=\"StringSize\">768</Property></TableField>"
                        + "<TableField id=\"W3\" name=\"B\" type=\"String\"><Property name=\"StringSize\">769</Property></TableField>"
                        + "</TableFields><TableIndexes>"
                        + "<TableIndex id=\"WI1\" name=\"RecIdx\"><TableIndexItem name=\"RecId\"><Property name=\"Field\" innerid=\"W1\"/></TableIndexItem></TableIndex>"
                        + "<TableIndex id=\"WI2\" name=\"ExactIdx\"><TableIndexItem name=\"A\"><Property name=\"Field\" innerid=\"W2\"/></TableIndexItem></TableIndex>"
                        + "<TableIndex id=\"WI3\" name=\"LongIdx\"><TableIndexItem name=\"B\"><Property name=\"Field\" innerid=\"W3\"/></TableIndexItem></TableIndex>"
                        + "</TableIndexes></Table>");
        RecordingMonitor monitor = new RecordingMonitor();

        // Source and target are the same dictionary, so only the key-length rule can report
        // anything: ExactIdx passes and LongIdx is reported.
        merge.validateDatabaseData(wide, wide, database, monitor);

        assertEquals(Collections.singletonList("【Wide】表【LongIdx】索引列字段长度超过MySQL最大限制3072字节，无法新增或调整。"),
                monitor.messages);
    }

    /**
     * Builds Ledger with the component field sol.mod.Dim, which extends Dimension. Dimension's
     * single item Dept refers to DeptCode with the given string size, so source and target can
     * differ only in that item's length.
     */
    private static LocalDatadictionary namespaced(File folder, int deptSize) throws Exception {
        return dictionary(folder, "datatypes/DeptCode.xml",
                "<DataType id=\"D9\" name=\"DeptCode\"><Property name=\"StringSize\">" + deptSize + "</Property></DataType>",
                "datatypes/Dimension.xml", "<DataType id=\"D2\" name=\"Dimension\"><DataTypeArray>"
                        + "<DataTypeArrayItem id=\"A1\" name=\"Dept\"><Property name=\"RefDataType\">DeptCode</Property></DataTypeArrayItem>"
                        + "</DataTypeArray></DataType>",
                "tables/Ledger.xml", "<Table id=\"L\" name=\"Ledger\"><TableFields>"
                        + "<TableField id=\"L1\" name=\"RecId\" type=\"Long\"/>"
                        + "<TableField id=\"L2\" name=\"sol.mod.Dim\" type=\"Component\"><Property name=\"Extends\" refentityid=\"D2\">Dimension</Property></TableField>"
                        + "</TableFields><TableIndexes>"
                        + "<TableIndex id=\"LI1\" name=\"RecIdx\"><TableIndexItem name=\"RecId\"><Property name=\"Field\" innerid=\"L1\"/></TableIndexItem></TableIndex>"
                        + "</TableIndexes></Table>");
    }

    @Test
    public void dataValidationReadsANamespacedComponentItemUnderItsDatabaseName() throws Exception {
        LocalDatadictionary source = namespaced(folder.newFolder("source"), 20);
        LocalDatadictionary target = namespaced(folder.newFolder("target"), 10);
        // In the database, the item column is sol_mod$Dim_Dept. The namespace dots become an
        // underscore and a dollar before the last part, and the item name follows after an
        // underscore.
        database.createTable(source.readerTable("Ledger"));
        database.execute("INSERT INTO Ledger (RecId, sol_mod$Dim_Dept) VALUES (1, 'fifteen-chars!!')");
        RecordingMonitor monitor = new RecordingMonitor();

        // The 15-character value fits the source size 20 but not the target size 10. One overflow
        // is reported, under the dictionary name sol.mod.Dim.Dept.
        merge.validateDatabaseData(source, target, database, monitor);

        assertEquals(Collections.emptyList(), monitor.exceptions);
        assertEquals(Collections.singletonList("【Ledger】表【sol.mod.Dim.Dept】字段长度改小【20-->10】，存在数据溢出"), monitor.messages);
    }

    /**
     * Builds Link with the component geo.map.Ends, which extends Pair. Pair's two items, PA1 and
     * PA2, both refer to Side of size 5. The item names are passed in so that source and target
     * can swap them.
     */
    private static LocalDatadictionary pair(File folder, String firstItem, String secondItem) throws Exception {
        return dictionary(folder, "datatypes/Side.xml", "<DataType id=\"PS\" name=\"Side\"><Property name=\"StringSize\">5</Property></DataType>",
                "datatypes/Pair.xml", "<DataType id=\"PA\" name=\"Pair\"><DataTypeArray>"
                        + "<DataTypeArrayItem id=\"PA1\" name=\"" + firstItem + "\"><Property name=\"RefDataType\">Side</Property></DataTypeArrayItem>"
                        + "<DataTypeArrayItem id=\"PA2\" name=\"" + secondItem + "\"><Property name=\"RefDataType\">Side</Property></DataTypeArrayItem>"
                        + "</DataTypeArray></DataType>",
                "tables/Link.xml", "<Table id=\"K\" name=\"Link\"><TableFields>"
                        + "<TableField id=\"K1\" name=\"RecId\" type=\"Long\"/>"
                        + "<TableField id=\"K2\" name=\"geo.map.Ends\" type=\"Component\"><Property name=\"Extends\" refentityid=\"PA\">Pair</Property></TableField>"
                        + "</TableFields><TableIndexes>"
                        + "<TableIndex id=\"KI1\" name=\"RecIdx\"><TableIndexItem name=\"RecId\"><Property name=\"Field\" innerid=\"K1\"/></TableIndexItem></TableIndex>"
                        + "</TableIndexes></Table>");
    }

    @Test
    public void modifySwapsTheItemNamesOfANamespacedComponent() throws Exception {
        LocalDatadictionary source = pair(folder.newFolder("source"), "Left", "Right");
        LocalDatadictionary target = pair(folder.newFolder("target"), "Right", "Left");
        database.createTable(source.readerTable("Link"));
        // The source has PA1 named Left and PA2 named Right, and the target reverses the names
        // while keeping the ids. Modifying table K must move each value along with its item id.
        database.execute("INSERT INTO Link (RecId, geo_map$Ends_Left, geo_map$Ends_Right) VALUES (1, 'L', 'R')");
        RecordingMonitor monitor = new RecordingMonitor();

        merge.modifyDatabase(Collections.singleton("K"), source, target, database, null, monitor);

        assertEquals(Collections.emptyList(), monitor.exceptions);
        // The value that sat in geo_map$Ends_Left now sits in geo_map$Ends_Right, and the other
        // way round.
        assertEquals(Collections.singletonList("L|R"), rows(database, "SELECT geo_map$Ends_Right, geo_map$Ends_Left FROM Link"));
    }

    /**
     * Builds Tag with the namespaced field hr.x.Badge and the component geo.map.Ends. BadgeIdx and
     * EndsIdx take their Unique property from the flag, and BothIdx, over Badge and the Right
     * item, exists only when the flag is true. pair runs first so that the Side and Pair data type
     * files are in the same folder.
     */
    private static LocalDatadictionary tag(File folder, boolean unique) throws Exception {
        String uniqueProperty = "<Property name=\"Unique\">" + unique + "</Property>";
        pair(folder, "Left", "Right");
        return dictionary(folder, "tables/Tag.xml", "<Table id=\"G\" name=\"Tag\"><TableFields>"
                        + "<TableField id=\"G1\" name=\"RecId\" type=\"Long\"/>"
                        + "<TableField id=\"G2\" name=\"hr.x.Badge\" type=\"String\"><Property name=\"StringSize\">10</Property></TableField>"
                        + "<TableField id=\"G3\" name=\"geo.map.Ends\" type=\"Component\"><Property name=\"Extends\" refentityid=\"PA\">Pair</Property></TableField>"
                        + "</TableFields><TableIndexes>"
                        + "<TableIndex id=\"GI1\" name=\"RecIdx\"><Property name=\"Unique\">true</Property><TableIndexItem name=\"RecId\"><Property name=\"Field\" innerid=\"G1\"/></TableIndexItem></TableIndex>"
                        + "<TableIndex id=\"GI2\" name=\"BadgeIdx\">" + uniqueProperty + "<TableIndexItem name=\"hr.x.Badge\"><Property name=\"Field\" innerid=\"G2\"/></TableIndexItem></TableIndex>"
                        + "<TableIndex id=\"GI3\" name=\"EndsIdx\">" + uniqueProperty + "<TableIndexItem name=\"Left\"><Property name=\"Field\" innerid=\"G3\"/><Property name=\"ArrayItem\">Left</Property></TableIndexItem></TableIndex>"
                        + (unique ? "<TableIndex id=\"GI4\" name=\"BothIdx\">" + uniqueProperty
                                + "<TableIndexItem name=\"hr.x.Badge\"><Property name=\"Field\" innerid=\"G2\"/></TableIndexItem>"
                                + "<TableIndexItem name=\"Right\"><Property name=\"Field\" innerid=\"G3\"/><Property name=\"ArrayItem\">Right</Property></TableIndexItem></TableIndex>" : "")
                        + "</TableIndexes></Table>");
    }

    @Test
    public void syncKeepsTheItemColumnsOfANamespacedComponent() throws Exception {
        LocalDatadictionary tags = tag(folder.newFolder("tags"), false);
        merge.syncDatabaseTable(tags.readerTable("Tag"), database);
        // Sync created the columns hr_x$Badge, geo_map$Ends_Left and geo_map$Ends_Right.
        database.execute("INSERT INTO Tag (RecId, hr_x$Badge, geo_map$Ends_Left, geo_map$Ends_Right) VALUES (1, 'B', 'L', 'R')");

        // A second sync of the same table must keep these columns rather than drop or recreate
        // them, so the row keeps all three values and validation finds nothing on Tag.
        merge.syncDatabaseTable(tags.readerTable("Tag"), database);

        assertEquals(Collections.singletonList("B|L|R"), rows(database, "SELECT hr_x$Badge, geo_map$Ends_Left, geo_map$Ends_Right FROM Tag"));
        assertEquals(Collections.emptyList(), validate(tags).about("Tag"));
    }

    @Test
    public void dataValidationChecksNamespacedColumnsOfIndexesThatBecomeOrAreAddedUnique() throws Exception {
        LocalDatadictionary source = tag(folder.newFolder("source"), false);
        database.createTable(source.readerTable("Tag"));
        // Two identical rows make every index over Badge, Left or Right non-unique.
        database.execute("INSERT INTO Tag (RecId, hr_x$Badge, geo_map$Ends_Left, geo_map$Ends_Right) VALUES (1, 'B', 'L', 'R'), (2, 'B', 'L', 'R')");
        RecordingMonitor monitor = new RecordingMonitor();

        // The target makes BadgeIdx and EndsIdx unique and adds BothIdx as a unique index. That
        // gives two made-unique messages and one new-unique message, in that order.
        merge.validateDatabaseData(source, tag(folder.newFolder("target"), true), database, monitor);

        assertEquals(Collections.emptyList(), monitor.exceptions);
        assertEquals(Arrays.asList("【Tag】表【BadgeIdx】索引修改为唯一索引，数据不满足唯一性", "【Tag】表【EndsIdx】索引修改为唯一索引，数据不满足唯一性",
                "【Tag】表新增【BothIdx】唯一索引，数据不满足唯一性"),
                monitor.messages);
    }

    @Test
    public void uniquenessWithoutColumnsCountsTheRowsOfATableThatAnswersSlowly() throws Exception {
        database.execute("CREATE TABLE Busy (RecId bigint)");
        database.execute("INSERT INTO Busy VALUES (1), (2)");
        try (Connection other = DriverManager.getConnection(URL, MYSQL_USER, MYSQL_PASSWORD)) {
            // Another connection write-locks Busy, and a separate thread releases the lock after
            // 200 ms, so the uniqueness check must wait for it.
            other.createStatement().execute("LOCK TABLES Busy WRITE");
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    other.createStatement().execute("UNLOCK TABLES");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();

            // Given no columns, the check goes by the table's rows, and two rows must give false.
            assertFalse(database.isUniqueColumn("Busy", null));
        }
    }

    @Test
    public void synchronizeColumnOrderMovesColumnsIntoDictionaryOrder() {
        Table customer = v1.readerTable("Customer");
        database.createTable(customer);
        TableField name = customer.getTableFieldByName("Name");
        // Dropping Name and adding it back moves it out of its dictionary position.
        database.dropColumn(name);
        database.createColumn(name, null);

        database.synchronizeColumnOrder(customer);

        // The expected order is the dictionary's field order, with each component expanded into
        // one column per array item, named field_item.
        List<String> expected = customer.getTableFields().stream()
                .flatMap(field -> field.getArrayItems().isEmpty() ? java.util.stream.Stream.of(field.getFieldName())
                        : field.getArrayItems().stream().map(item -> field.getFieldName() + "_" + item.getItemName()))
                .collect(Collectors.toList());
        assertEquals(expected, database.readerTable("Customer").getTableFields().stream()
                .map(TableField::getFieldName).collect(Collectors.toList()));
    }
}
