/*
 * Checks without any server the rules the merge job depends on: how dotted dictionary names map to
 * database names and back, the order and wording of the differences between the example
 * dictionaries v1 and v2, version ordering, the errors for malformed dictionaries, tolerance of
 * references to absent entries, and that each dialect's type mapping and driver lookup round-trip.
 */
package info.dravedor.got.merge;

import static info.dravedor.got.merge.TestSupport.dictionary;
import static org.junit.Assert.*;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.DMDatabaseImpl;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.database.MySQLDatabaseImpl;
import info.dravedor.got.database.PostgreSQLDatabaseImpl;
import info.dravedor.got.database.SQLServerDatabaseImpl;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on, with no server. */
public class RulesTest {

    /**
     * Gives each test a fresh temporary folder, removed afterwards, for dictionaries written on
     * the fly.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dictionaryNamesMapToDatabaseNamesAndBack() {
        Table table = new Table();
        table.setTableId("T");
        table.setTableName("sol.mod.Order");
        // Dots before the last segment become underscores and the last dot becomes '$':
        // sol.mod.Order maps to sol_mod$Order, and the reverse getter restores the dots.
        assertEquals("sol_mod$Order", table.getDBTableName());
        table.setTableName("sol_mod$Order");
        assertEquals("sol.mod.Order", table.getGOTTableName());

        TableField field = new TableField();
        field.setFieldId("F");
        field.setFieldName("sol.mod.Qty");
        assertEquals("sol_mod$Qty", field.getDBFieldName());
        field.setFieldName("sol_mod$Qty");
        assertEquals("sol.mod.Qty", field.getGOTFieldName());

        TableIndex index = new TableIndex();
        index.setIndexId("I");
        index.setIndexName("sol.mod.IdxA");
        assertEquals("sol_mod$IdxA", index.getDBIndexName());

        // Index names depend on the dialect: MySQL reports RecIdx as PRIMARY, while PostgreSQL
        // prefixes the lower-cased table name, so sol.IdxA on Customer becomes customer_sol$IdxA.
        assertEquals("PRIMARY", new MySQLDatabaseImpl(null, null).getDBIndexName(null, "Customer", null, "RecIdx"));
        assertEquals("customer_sol$IdxA", new PostgreSQLDatabaseImpl(null, null).getDBIndexName(null, "Customer", null, "sol.IdxA"));
    }

    @Test
    public void compareReportsEachDifferenceOnceAndRenamesAsRenames() {
        TestSupport.RecordingMonitor monitor = new TestSupport.RecordingMonitor();

        new MergeDatabaseImpl().compareGotDatabase(TestSupport.dictionary("v1"), TestSupport.dictionary("v2"), monitor);

        assertEquals(Collections.emptyList(), monitor.exceptions);
        // The whole list is compared, so order and count matter: changes to existing Customer
        // fields and indexes come first, then table deletion and renaming, then additions; Tel to
        // Phone and Orders to SalesOrder each appear as one rename, with no separate delete and
        // add.
        assertEquals(Arrays.asList("【Customer】表【Name】字段长度改变【60-->80】",
                "【Customer】表【Amount】字段小数位数改变【2-->4】",
                "【Customer】表【Birthday】字段NotNull改变【false-->true】",
                "【Customer】表【Status】字段继承的Enum【CustStatus Status】枚举项【Closed Closed】值调整【1-->2】",
                "【Customer】表【Memo】字段长度改变【200-->100】",
                "【Customer】表【Tel】字段重命名【Tel-->Phone】",
                "【Customer】表【Fax】字段删除",
                "【Customer】表【DeptIdx】索引唯一性改变【false-->true】",
                "【Customer】表【NameIdx】索引删除",
                "删除【Note】表",
                "【Orders】表重命名为【SalesOrder】",
                "【Customer】表新增【Dim_Region】字段",
                "【Customer】表新增【Email】字段",
                "【Customer】表新增【EmailIdx】索引",
                "【Product】表新增"), monitor.messages);
    }

    @Test
    public void versionsCompareByNumberThenBeta() {
        // Numeric parts compare as numbers, a release outranks its own betas, beta numbers compare
        // numerically, an empty version is lowest, surrounding spaces are ignored, and a part with
        // a leading zero is rejected.
        assertTrue(AbstractMergeData.versionCompare("1.2.0", "1.2.0.Beta3") > 0);
        assertTrue(AbstractMergeData.versionCompare("1.2.0.Beta10", "1.2.0.Beta2") > 0);
        assertTrue(AbstractMergeData.versionCompare("1.10.0", "1.9.9") > 0);
        assertTrue(AbstractMergeData.versionCompare("", "0.0.1") < 0);
        assertEquals(0, AbstractMergeData.versionCompare("1.0.0", "1.0.0"));
        assertEquals(0, AbstractMergeData.versionCompare("1.2.0", " 1.2.0"));
        assertEquals(0, AbstractMergeData.versionCompare("1.2.0.Beta1 ", "1.2.0.Beta1"));
        try {
            AbstractMergeData.versionCompare("1.02.0", "1.2.0");
            fail("accepted a leading zero");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dictionaryErrorsNameWhatIsWrong() throws Exception {
        // Built by hand with only enums/, so datatypes/ and tables/ are absent; the dictionary
        // helper would create all three.
        File incomplete = folder.newFolder("incomplete");
        new File(incomplete, "enums").mkdirs();
        try {
            new info.dravedor.got.datadictionary.LocalDatadictionary(incomplete);
            fail("read a dictionary without datatypes/ and tables/");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("datatypes"));
        }

        try {
            // The String field has no StringSize property; the error surfaces from readerTables
            // rather than the constructor, and its message names table T and field Code.
            dictionary(folder.newFolder("nosize"), "tables/T.xml", "<Table id=\"T\" name=\"T\"><TableFields>"
                    + "<TableField id=\"F1\" name=\"Code\" type=\"String\"/></TableFields><TableIndexes>"
                    + "<TableIndex id=\"I1\" name=\"RecIdx\"><TableIndexItem name=\"Code\"><Property name=\"Field\" innerid=\"F1\"/></TableIndexItem></TableIndex>"
                    + "</TableIndexes></Table>").readerTables();
            fail("read a String field without StringSize");
        } catch (ERPException e) {
            assertEquals("解析T表Code字段错误", e.getMessage());
        }
    }

    @Test
    public void dictionaryReadsATableWithGapsAndAnswersLookupsOfWhatIsMissing() throws Exception {
        // Dim extends entity D9 and index item Lost points at field F9, and neither exists in this
        // folder; reading must still succeed.
        LocalDatadictionary gaps = dictionary(folder.newFolder("gaps"), "tables/T.xml", "<Table id=\"T\" name=\"T\"><TableFields>"
                + "<TableField id=\"F1\" name=\"Code\" type=\"String\"><Property name=\"StringSize\">10</Property></TableField>"
                + "<TableField id=\"F2\" name=\"Dim\" type=\"Component\"><Property name=\"Extends\" refentityid=\"D9\">Gone</Property></TableField>"
                + "</TableFields><TableIndexes><TableIndex id=\"I1\" name=\"CodeIdx\">"
                + "<TableIndexItem name=\"Code\"><Property name=\"Field\" innerid=\"F1\"/></TableIndexItem>"
                + "<TableIndexItem name=\"Lost\"><Property name=\"Field\" innerid=\"F9\"/></TableIndexItem>"
                + "</TableIndex></TableIndexes></Table>");

        Table table = gaps.readerTable("T");
        assertFalse(table.getTableFieldByName("Code").isAutoIncrement());
        // The index item pointing at the absent field F9 is left out, leaving Code as the only
        // index field.
        assertEquals(Collections.singletonList("Code"), table.getTableIndexByName("CodeIdx").getIndexFields());
        // Lookups on a table id not in the dictionary give null rather than throwing.
        assertNull(gaps.readerColumn("Missing", "Code"));
        assertNull(gaps.readerIndex("Missing", "CodeIdx"));
        TableField.ArrayItem item = table.getTableFieldByName("Dim").new ArrayItem();
        item.setItemName("Dept");
        // exitColumn answers false for an array item of Dim, whose Extends entity is absent.
        assertFalse(gaps.exitColumn(item));
    }

    @Test
    public void everyDialectReadsBackTheTypeItCreates() {
        // Dialects are constructed with null arguments; only their type mapping is exercised.
        Database[] dialects = {new MySQLDatabaseImpl(null, null), new PostgreSQLDatabaseImpl(null, null),
                new SQLServerDatabaseImpl(null, null), new DMDatabaseImpl(null, null)};
        for (Database dialect : dialects) {
            for (GOTDataType type : GOTDataType.values()) {
                // Component is skipped; every other type, with length 20 and scale 2, must map to
                // a SQL type that maps back to itself, and a failure names the dialect and SQL
                // type.
                if (type == GOTDataType.Component) {
                    continue;
                }
                TableField field = new TableField();
                field.setDataType(type);
                field.setMax_length(20);
                field.setScale(2);
                String sqlType = dialect.getColumnDataType(field, null);
                assertEquals(dialect.getClass().getSimpleName() + " " + sqlType, type, dialect.getGOTDataType(sqlType));
            }
        }
    }

    @Test
    public void everyUrlNamesALoadableDriver() throws Exception {
        // One URL per supported prefix; Class.forName throws ClassNotFoundException if the driver
        // class named for it is not on the test classpath.
        for (String url : new String[] {"jdbc:mysql://h/db", "jdbc:postgresql://h/db", "jdbc:kingbase8://h/db",
                "jdbc:sqlserver://h;databaseName=db", "jdbc:dm://h:5236"}) {
            Class.forName(DatabaseFactory.getDriverClass(url));
        }
    }
}
