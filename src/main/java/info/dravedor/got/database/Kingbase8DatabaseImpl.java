/*
 * Inherits all SQL from PostgreSQLDatabaseImpl and overrides only getDatabaseType, which returns
 * Kingbase8.
 */
package info.dravedor.got.database;

import info.dravedor.got.jdbc.JDBCExecuter;

/**
 * Kingbase8，与PostgreSQL兼容
 */
public class Kingbase8DatabaseImpl extends PostgreSQLDatabaseImpl {

	public Kingbase8DatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
	}

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.Kingbase8;
	}
}
