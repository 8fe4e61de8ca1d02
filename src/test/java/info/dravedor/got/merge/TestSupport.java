/*
 * Shared helpers for the merge tests: connection settings from system properties with local
 * defaults, loading the example dictionaries or writing small ones to a folder, emptying and
 * seeding a database, reading query results back as strings, and recording the calls made on a
 * database and the reports of a merge job.
 */
package info.dravedor.got.merge;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.ResultSetExtractor;

/** Servers, dictionaries and recorders shared by the tests. */
final class TestSupport {

    /**
     * Each part can be overridden with a -D system property; the URL ends at "/" without a
     * database name.
     */
    static final String MYSQL = "jdbc:mysql://" + setting("test.mysql.host", "127.0.0.1") + ":" + setting("test.mysql.port", "3306") + "/";
    static final String MYSQL_USER = setting("test.mysql.user", "root");
    static final String MYSQL_PASSWORD = setting("test.mysql.password", "");
    static final String PG_HOST = setting("test.pg.host", "127.0.0.1") + ":" + setting("test.pg.port", "5432") + "/";
    static final String PG_USER = setting("test.pg.user", "postgres");
    static final String PG_PASSWORD = setting("test.pg.password", "");

    private TestSupport() {
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    static LocalDatadictionary dictionary(String version) {
        // Relative path, resolved against the working directory.
        return new LocalDatadictionary(new File("example/dictionary/" + version));
    }

    /** Writes a dictionary folder: each pair is a path below it (tables/X.xml) and its content. */
    static LocalDatadictionary dictionary(File folder, String... pathsAndContents) throws IOException {
        // The three subfolders are created even when no file goes in them, so the dictionary
        // constructor finds the layout it checks for.
        for (String sub : new String[] {"enums", "datatypes", "tables"}) {
            new File(folder, sub).mkdirs();
        }
        // Arguments come in pairs of relative path and content; an odd count throws
        // ArrayIndexOutOfBoundsException, and the write creates any parent folder.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            FileUtils.writeStringToFile(new File(folder, pathsAndContents[i]), pathsAndContents[i + 1], StandardCharsets.UTF_8);
        }
        return new LocalDatadictionary(folder);
    }

    static void dropAllTables(Database database) {
        database.readTables().forEach(database::dropTable);
    }

    /** The two Customer rows and the Orders row of dictionary v1. */
    static void insertV1Rows(Database database, Date firstBirthday, String firstMemo, String secondDept) {
        String insert = "INSERT INTO Customer (RecId, Code, Name, Amount, Birthday, Status, Dim_Dept, Dim_Project, Memo, Tel, Fax)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The order row refers to customer 1, Alice.
        database.execute(insert, new Object[] {1, "C1", "Alice", 1.5, firstBirthday, 0, "D1", "P1", firstMemo, "123", "f"});
        database.execute(insert, new Object[] {2, "C2", "Bob", 2.25, Date.valueOf("2000-01-01"), 1, secondDept, "P2", "short", "456", "g"});
        database.execute("INSERT INTO Orders (RecId, OrderNo, CustomerId, OrderTime) VALUES (?, ?, ?, ?)",
                new Object[] {1, "O1", 1, Timestamp.valueOf("2026-01-01 10:00:00")});
    }

    /** Each row as its columns joined by "|", dates as yyyy-MM-dd; one Map argument gives named parameters. */
    @SuppressWarnings("unchecked")
    static List<String> rows(Database database, String sql, Object... params) {
        ResultSetExtractor<List<String>> extractor = rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // java.sql.Date and Timestamp both extend java.util.Date, so a timestamp is
                    // cut to its day, and null prints as the text null; Alice after the merge
                    // gives 999|Alice|2001-02-03.
                    row.add(value instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value));
                }
                rows.add(String.join("|", row));
            }
            return rows;
        };
        // Exactly one Map argument selects the named-parameter query; anything else, including no
        // arguments, binds positionally, so one positional value that is itself a Map cannot be
        // passed.
        return params.length == 1 && params[0] instanceof Map ? database.query(sql, (Map<String, ?>) params[0], extractor)
                : database.query(sql, params, extractor);
    }

    /** A Database that records the names of the methods called on it. */
    static Database recording(Database database, List<String> calls) {
        // Database must be an interface for the proxy; each call, including toString, equals and
        // hashCode, is recorded before it is forwarded, so failing calls are recorded too.
        return (Database) Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] {Database.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    try {
                        return method.invoke(database, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the target's own exception instead of the reflective wrapper,
                        // so callers see the same exception as without the proxy.
                        throw e.getCause();
                    }
                });
    }

    static class RecordingMonitor implements ProgressMonitor {
        /**
         * Synchronized lists and a volatile flag make reports written on other threads visible to
         * the test thread that asserts on them.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());
        final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());
        volatile boolean completed;

        @Override
        public void onStart() {
        }

        @Override
        public void onWorked(String tableId, String tableName, String message) {
            messages.add(message);
        }

        @Override
        public void onException(Throwable e) {
            exceptions.add(e);
        }

        @Override
        public void onComplete() {
            completed = true;
        }

        /**
         * Messages containing text, ignoring case, in reported order.
         */
        List<String> about(String text) {
            return messages.stream().filter(m -> m.toLowerCase().contains(text.toLowerCase())).collect(Collectors.toList());
        }
    }

    /**
     * Alternating names and values; a repeated name keeps its last value, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> params(Object... namesAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }
}
