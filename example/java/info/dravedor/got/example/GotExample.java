/*
 * Command-line entry point that reads a command word and one or two dictionary folders, then runs
 * one MergeDatabaseImpl job that reports through a PrintingMonitor. The container-folder property
 * is settled before any dictionary or database object is created. compare needs only the two
 * dictionaries and returns before a database is opened. The other commands open the dev data
 * area's database and close it in a finally block, whether the job ends normally or throws.
 */
package info.dravedor.got.example;

import dravedor.erp.framework.core.DravedorEnvironment;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.LocalDatadictionary;
import info.dravedor.got.merge.MergeDatabaseImpl;
import info.dravedor.got.merge.ProgressMonitor;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Does the host's part: opens the dev data area's database, reads dictionary folders and runs one
 * job of MergeDatabaseImpl. The container folder comes from the system property
 * dravedor.container.dir, by default the shipped example/container.
 */
public class GotExample {

    private static final String USAGE = "usage: validate DICT | sync DICT TABLE... | compare DICT1 DICT2"
            + " | data DICT1 DICT2 | modify DICT1 DICT2 [TABLEID...]";

    public static void main(String[] args) {
        String command = args.length > 0 ? args[0] : "";
        // validate and sync take one dictionary; compare, data and modify take two. Any other word
        // gives 0, which the next check treats as unknown. For example, "data a b" gives 2.
        int dictionaries = "validate".equals(command) || "sync".equals(command) ? 1
                : Arrays.asList("compare", "data", "modify").contains(command) ? 2 : 0;
        // Rejects an unknown command or too few dictionary arguments. It also rejects sync with no
        // table name: "sync dict" has length 2, which is below 3. Exit status 2 marks a usage
        // error.
        if (dictionaries == 0 || args.length < dictionaries + 1 || ("sync".equals(command) && args.length < 3)) {
            System.out.println(USAGE);
            System.exit(2);
        }
        // The default is written only when the property is absent, so a value given on the command
        // line wins.
        if (System.getProperty(DravedorEnvironment.CONTAINER_DIR_PROPERTY) == null) {
            System.setProperty(DravedorEnvironment.CONTAINER_DIR_PROPERTY, "example/container");
        }
        LocalDatadictionary source = new LocalDatadictionary(new File(args[1]));
        // Stays null for validate and sync, which never read a second dictionary.
        LocalDatadictionary target = dictionaries == 2 ? new LocalDatadictionary(new File(args[2])) : null;
        MergeDatabaseImpl merge = new MergeDatabaseImpl();
        ProgressMonitor monitor = new PrintingMonitor();
        // Only compare works without a database, so it returns before one is opened.
        if ("compare".equals(command)) {
            merge.compareGotDatabase(source, target, monitor);
            return;
        }
        Database database = DatabaseFactory.createDatabaseByDevDataArea(null);
        try {
            if ("validate".equals(command)) {
                merge.validateGotDatabase(source, database, monitor);
            } else if ("sync".equals(command)) {
                // Every argument after the dictionary folder is a table name, handled in the order
                // given.
                for (String tableName : Arrays.copyOfRange(args, 2, args.length)) {
                    Table table = source.readerTable(tableName);
                    // A table missing from the dictionary is reported and skipped rather than
                    // ending the run.
                    if (table == null) {
                        System.out.println("no table " + tableName + " in " + args[1]);
                        continue;
                    }
                    // A RuntimeException from one table goes to the monitor, and the loop goes on
                    // with the next table.
                    try {
                        merge.syncDatabaseTable(table, database);
                        System.out.println("synced " + tableName);
                    } catch (RuntimeException e) {
                        monitor.onException(e);
                    }
                }
            } else if ("data".equals(command)) {
                merge.validateDatabaseData(source, target, database, monitor);
            } else {
                // This branch is modify. Arguments from index 3 on are table ids, sorted and
                // de-duplicated by the TreeSet: "modify a b T2 T1 T1" gives {T1, T2}.
                Set<String> tableIds = new TreeSet<>(Arrays.asList(args).subList(3, args.length));
                // With no ids given, the job covers the union of every table id in both
                // dictionaries.
                if (tableIds.isEmpty()) {
                    source.readerTables().forEach(table -> tableIds.add(table.getTableId()));
                    target.readerTables().forEach(table -> tableIds.add(table.getTableId()));
                }
                merge.modifyDatabase(tableIds, source, target, database, monitor);
            }
        } finally {
            // Runs even when the job throws, so the database is closed on every path past its
            // creation.
            database.close();
        }
    }

    /** Prints what a job reports; its calls may come from several threads at once. */
    static class PrintingMonitor implements ProgressMonitor {

        /**
         * Each method is synchronized on the monitor, so one call's output finishes before another
         * call's begins.
         */
        @Override
        public synchronized void onStart() {
            System.out.println("start");
        }

        @Override
        public synchronized void onWorked(String tableId, String tableName, String message) {
            System.out.println(tableName + ": " + message);
        }

        @Override
        public synchronized void onException(Throwable e) {
            System.out.println("error: " + e);
            // Walks the cause chain after the top exception and prints one indented line per
            // nested cause until getCause returns null.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("  caused by: " + cause);
            }
        }

        @Override
        public synchronized void onComplete() {
            System.out.println("complete");
        }
    }
}
