/*
 * The SQL dialects a Database implementation reports through getDatabaseType.
 */
package info.dravedor.got.database;

public enum DatabaseType {
	MySQL, PostgreSQL, Kingbase8, SQLServer, DM
}
