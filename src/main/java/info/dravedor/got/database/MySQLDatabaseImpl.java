/*
 * MySQL dialect of AbstractDatabase. Catalog queries read information_schema for the current
 * schema, DATABASE(), and pass names as given without changing case. RecIdx maps to the index
 * named PRIMARY, and other indexes keep the name from defaultDBIndexName. Unlike the DM and SQL
 * Server dialects, this one places columns: addColumn honours AFTER, and synchronizeColumnOrder
 * moves existing columns into dictionary order.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.Collections;
import java.util.List;

/**
 * MySQL（MariaDB）。主键在数据库中名为PRIMARY，对应数据字典的RecIdx。
 */
public class MySQLDatabaseImpl extends AbstractDatabase {

	/**
	 * Returns the same column order as the other dialects. The auto-increment flag is read from
	 * EXTRA. Without NVL, length and scale can come back NULL for types that have none.
	 */
	private static final String COLUMN_SQL = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_SCALE,"
			+ " CASE WHEN IS_NULLABLE = 'YES' THEN 1 ELSE 0 END, CASE WHEN EXTRA LIKE '%auto_increment%' THEN 1 ELSE 0 END"
			+ " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";

	/**
	 * One row per index column, ordered by position. 1 - NON_UNIQUE gives the unique flag, so
	 * NON_UNIQUE 0 gives 1. The primary flag comes from the name PRIMARY.
	 */
	private static final String INDEX_SQL = "SELECT INDEX_NAME, COLUMN_NAME, 1 - NON_UNIQUE,"
			+ " CASE WHEN INDEX_NAME = 'PRIMARY' THEN 1 ELSE 0 END"
			+ " FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?"
			+ " ORDER BY INDEX_NAME, SEQ_IN_INDEX";

	public MySQLDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
	}

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.MySQL;
	}

	@Override
	public boolean exitDatabase(String databaseName) {
		return count("SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?", databaseName) > 0;
	}

	@Override
	public void createDatabase(String databaseName) {
		execute("CREATE DATABASE " + databaseName);
	}

	@Override
	public List<String> readTables() {
		// TABLE_TYPE = 'BASE TABLE' leaves views out of the list.
		return queryStrings("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME");
	}

	@Override
	public boolean exitTable(String tableName) {
		return count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?",
				tableName) > 0;
	}

	@Override
	public boolean exitColumn(String tableName, String columnName) {
		return count("SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND TABLE_NAME = ? AND COLUMN_NAME = ?", tableName, columnName) > 0;
	}

	@Override
	public boolean exitIndex(String tableName, String indexName) {
		return count("SELECT COUNT(*) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND TABLE_NAME = ? AND INDEX_NAME = ?", tableName, getDBIndexName(null, tableName, null, indexName)) > 0;
	}

	@Override
	public Table readerTable(String tableName) {
		return exitTable(tableName) ? readTable(tableName, COLUMN_SQL, INDEX_SQL, tableName) : null;
	}

	@Override
	public String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
		// RecIdx maps to MySQL's fixed primary-key name PRIMARY; any other index uses
		// defaultDBIndexName.
		return PRIMARY_INDEX_NAME.equals(indexName) ? "PRIMARY" : defaultDBIndexName(indexName);
	}

	@Override
	protected String primaryKeyClause(String tableName, String indexName, String columns) {
		// The constraint is left unnamed, so tableName and indexName are not used.
		return String.format("PRIMARY KEY (%s)", columns);
	}

	@Override
	protected String autoIncrementClause() {
		return "AUTO_INCREMENT";
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		if (PRIMARY_INDEX_NAME.equals(indexName)) {
			execute(String.format("ALTER TABLE %s DROP PRIMARY KEY", tableName));
		} else {
			execute(String.format("DROP INDEX %s ON %s", getDBIndexName(null, tableName, null, indexName), tableName));
		}
	}

	@Override
	protected void addColumn(String tableName, String columnDefinition, String afterColumn) {
		// A null afterColumn appends the column at the end; otherwise AFTER places it.
		execute(String.format("ALTER TABLE %s ADD COLUMN %s%s", tableName, columnDefinition,
				afterColumn == null ? "" : " AFTER " + afterColumn));
	}

	/**
	 * CHANGE COLUMN以同一名称重写列定义，列名只差大小写时也改为对象的写法
	 */
	@Override
	protected void changeColumn(String tableName, TableField field, TableField.ArrayItem arrayItem) {
		// Old and new names are the same column name, so the whole definition is rewritten in
		// place.
		execute(String.format("ALTER TABLE %s CHANGE COLUMN %s %s", tableName, columnName(field, arrayItem),
				columnDefinition(field, arrayItem)));
	}

	@Override
	protected void renameColumn(String tableName, String columnName, String newColumnName) {
		execute(String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", tableName, columnName, newColumnName));
	}

	@Override
	public void renameTable(String table, String newName) {
		execute(String.format("RENAME TABLE %s TO %s", table, newName));
	}

	/**
	 * 按数据字典的字段顺序依次移动数据库中已有的列
	 */
	@Override
	public void synchronizeColumnOrder(Table table) {
		// afterColumn holds the last column already placed, and null means the next one goes
		// FIRST.
		String tableName = formatTableName(table.getDBTableName());
		String afterColumn = null;
		for (TableField field : table.getTableFields()) {
			// A Component field expands to its array items, and any other field becomes one null
			// item, so a single loop covers both.
			List<TableField.ArrayItem> arrayItems = field.getDataType() == GOTDataType.Component
					? field.getArrayItems() : Collections.singletonList(null);
			for (TableField.ArrayItem arrayItem : arrayItems) {
				String columnName = columnName(field, arrayItem);
				// Columns missing from the database are skipped and do not move afterColumn. For
				// fields A, B and C with B missing, A goes FIRST and C goes AFTER A.
				if (exitColumn(tableName, columnName)) {
					// MODIFY COLUMN also rewrites the definition from the dictionary, not only the
					// position.
					execute(String.format("ALTER TABLE %s MODIFY COLUMN %s %s", tableName, columnDefinition(field, arrayItem),
							afterColumn == null ? "FIRST" : "AFTER " + afterColumn));
					afterColumn = columnName;
				}
			}
		}
	}

	@Override
	public int maximumLength(String tableName, String fieldName) {
		// CHAR_LENGTH counts characters, not bytes. COALESCE gives 0 for an empty table.
		return count(String.format("SELECT COALESCE(MAX(CHAR_LENGTH(%s)), 0) FROM %s", fieldName, tableName));
	}

	/**
	 * 去掉小数部分末尾的0后，小数点后的位数的最大值
	 */
	@Override
	public int maximumScale(String tableName, String fieldName) {
		// Example: "12.3400" trims to "12.34", length 5 minus dot position 3 gives 2. A value with
		// no dot counts as 0.
		return count(String.format("SELECT COALESCE(MAX(CASE WHEN LOCATE('.', v) > 0"
				+ " THEN CHAR_LENGTH(TRIM(TRAILING '0' FROM v)) - LOCATE('.', v) ELSE 0 END), 0)"
				+ " FROM (SELECT CAST(%s AS CHAR) v FROM %s) t", fieldName, tableName));
	}

	@Override
	public String getColumnDataType(TableField column, TableField.ArrayItem arrayItem) {
		GOTDataType dataType = arrayItem == null ? column.getDataType() : arrayItem.getDataType();
		switch (dataType) {
		case String:
			return String.format("varchar(%s)", arrayItem == null ? column.getMax_length() : arrayItem.getMax_length());
		case Long:
			return "bigint";
		case Decimal:
			return String.format("decimal(32,%s)", arrayItem == null ? column.getScale() : arrayItem.getScale());
		case Date:
			return "date";
		case Time:
			return "time";
		case DateTime:
			return "datetime";
		case Boolean:
			// Boolean is written as tinyint; reading maps both tinyint and bit back to Boolean.
			return "tinyint";
		case Enum:
			return "int";
		default:
			throw new IllegalArgumentException(String.format("%s类型没有对应的列类型：%s", dataType, column));
		}
	}

	@Override
	public GOTDataType getGOTDataType(String dataType) {
		// "decimal(32,2)" becomes decimal and "int(11)" becomes int. An unrecognised type returns
		// null.
		switch (dataType.toLowerCase().replaceAll("\\(.*\\)", "").trim()) {
		case "varchar":
		case "char":
		case "text":
		case "longtext":
			return GOTDataType.String;
		case "bigint":
			return GOTDataType.Long;
		case "decimal":
			return GOTDataType.Decimal;
		case "date":
			return GOTDataType.Date;
		case "time":
			return GOTDataType.Time;
		case "datetime":
		case "timestamp":
			return GOTDataType.DateTime;
		case "tinyint":
		case "bit":
			return GOTDataType.Boolean;
		case "int":
		case "smallint":
			return GOTDataType.Enum;
		default:
			return null;
		}
	}
}
