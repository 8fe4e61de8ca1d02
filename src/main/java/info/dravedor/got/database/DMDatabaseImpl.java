/*
 * DM dialect of AbstractDatabase. It builds catalog queries on the USER_* views and SYSCOLUMNS,
 * writes DDL, and maps between dictionary types and DM column types. Because isIdentifierCS is
 * false, names are upper-cased before each catalog lookup. Non-primary indexes live under quoted
 * names made by getDBIndexName from the upper-cased table name and are mapped back by
 * getGOTIndexName; RecIdx is handled through the table's primary-key constraint instead. Identity
 * changes are only partly supported, and column reordering does nothing.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.List;

/**
 * DM。未加引号的名称转为大写，因此名称比较不区分大小写，查询数据字典视图时使用大写名称。
 * 索引名在模式内唯一，数据库中的索引名为“大写表名_索引名”（加引号保留大小写），读取时还原为数据字典中的索引名。
 * “数据库”对应DM的模式（schema）。
 */
public class DMDatabaseImpl extends AbstractDatabase {

	/**
	 * 列是否自增：DM在SYSCOLUMNS.INFO2的最低位标记IDENTITY列，SYSCOLUMNS.ID为表的对象ID
	 */
	private static final String IDENTITY_CONDITION = " FROM SYSCOLUMNS s JOIN USER_OBJECTS o ON o.OBJECT_ID = s.ID"
			+ " WHERE o.OBJECT_TYPE = 'TABLE' AND BITAND(s.INFO2, 1) = 1";

	/**
	 * Returns name, type, length, scale, a nullable flag and an identity flag, the same column
	 * order as the other dialects' COLUMN_SQL. NVL turns a missing length or scale into 0. The
	 * single parameter is the upper-cased table name.
	 */
	private static final String COLUMN_SQL = "SELECT c.COLUMN_NAME, c.DATA_TYPE, NVL(c.CHAR_LENGTH, 0), NVL(c.DATA_SCALE, 0),"
			+ " CASE WHEN c.NULLABLE = 'Y' THEN 1 ELSE 0 END,"
			+ " CASE WHEN EXISTS (SELECT 1" + IDENTITY_CONDITION + " AND o.OBJECT_NAME = c.TABLE_NAME AND s.NAME = c.COLUMN_NAME)"
			+ " THEN 1 ELSE 0 END"
			+ " FROM USER_TAB_COLUMNS c WHERE c.TABLE_NAME = ? ORDER BY c.COLUMN_ID";

	/**
	 * 主键按USER_CONSTRAINTS判断：约束记录的INDEX_NAME为该索引，或索引与约束同名。
	 * 与USER_IND_COLUMNS连接，没有列的索引（如按ROWID的聚集索引）不读出。
	 */
	private static final String INDEX_SQL = "SELECT i.INDEX_NAME, ic.COLUMN_NAME,"
			+ " CASE WHEN i.UNIQUENESS = 'UNIQUE' THEN 1 ELSE 0 END,"
			+ " CASE WHEN EXISTS (SELECT 1 FROM USER_CONSTRAINTS k WHERE k.TABLE_NAME = i.TABLE_NAME"
			+ " AND k.CONSTRAINT_TYPE = 'P' AND (k.INDEX_NAME = i.INDEX_NAME OR k.CONSTRAINT_NAME = i.INDEX_NAME))"
			+ " THEN 1 ELSE 0 END"
			+ " FROM USER_INDEXES i JOIN USER_IND_COLUMNS ic ON ic.INDEX_NAME = i.INDEX_NAME AND ic.TABLE_NAME = i.TABLE_NAME"
			+ " WHERE i.TABLE_NAME = ? ORDER BY i.INDEX_NAME, ic.COLUMN_POSITION";

	/**
	 * Lists the table's primary-key constraint names, for checking, dropping and renaming RecIdx.
	 * It is bound with the upper-cased table name.
	 */
	private static final String PRIMARY_KEY_SQL = "SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS"
			+ " WHERE TABLE_NAME = ? AND CONSTRAINT_TYPE = 'P'";

	public DMDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
	}

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.DM;
	}

	@Override
	public boolean isIdentifierCS() {
		return false;
	}

	/**
	 * 模式在SYSOBJECTS中的类型为SCH
	 */
	@Override
	public boolean exitDatabase(String databaseName) {
		// Compared upper-cased, because createDatabase below passes the name unquoted and DM
		// stores unquoted names in upper case.
		return count("SELECT COUNT(*) FROM SYSOBJECTS WHERE TYPE$ = 'SCH' AND NAME = ?", databaseName.toUpperCase()) > 0;
	}

	@Override
	public void createDatabase(String databaseName) {
		execute("CREATE SCHEMA " + databaseName);
	}

	@Override
	public List<String> readTables() {
		return queryStrings("SELECT TABLE_NAME FROM USER_TABLES ORDER BY TABLE_NAME");
	}

	@Override
	public boolean exitTable(String tableName) {
		return count("SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = ?", tableName.toUpperCase()) > 0;
	}

	@Override
	public boolean exitColumn(String tableName, String columnName) {
		return count("SELECT COUNT(*) FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?",
				tableName.toUpperCase(), columnName.toUpperCase()) > 0;
	}

	/**
	 * 主键（RecIdx）按表是否有主键判断，其他索引按数据库中的索引名判断
	 */
	@Override
	public boolean exitIndex(String tableName, String indexName) {
		// RecIdx exists when the table has any primary-key constraint, whatever that constraint is
		// named.
		if (PRIMARY_INDEX_NAME.equals(indexName)) {
			return !queryStrings(PRIMARY_KEY_SQL, tableName.toUpperCase()).isEmpty();
		}
		// Other indexes are looked up by their database name: the formatted table name in upper
		// case, an underscore, then defaultDBIndexName of the dictionary name.
		return count("SELECT COUNT(*) FROM USER_INDEXES WHERE TABLE_NAME = ? AND INDEX_NAME = ?",
				tableName.toUpperCase(), getDBIndexName(null, tableName, null, indexName)) > 0;
	}

	@Override
	public Table readerTable(String tableName) {
		// The name is upper-cased once and used for both the existence check and the bound query
		// parameter.
		String name = tableName.toUpperCase();
		return exitTable(name) ? readTable(name, COLUMN_SQL, INDEX_SQL, name) : null;
	}

	@Override
	public String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
		// Only tableName and indexName are used; the two id arguments are ignored.
		return formatTableName(tableName).toUpperCase() + "_" + defaultDBIndexName(indexName);
	}

	@Override
	protected String getGOTIndexName(String tableName, String dbIndexName) {
		String prefix = tableName.toUpperCase() + "_";
		// Strips the "TABLE_" prefix, so for table abc the name ABC_IDX1 becomes IDX1. A name
		// without the prefix is returned unchanged.
		return dbIndexName.startsWith(prefix) ? dbIndexName.substring(prefix.length()) : dbIndexName;
	}

	@Override
	protected String indexIdentifier(String tableName, String indexName) {
		// Double quotes keep the mixed-case index part exactly as written instead of letting DM
		// upper-case it.
		return "\"" + getDBIndexName(null, tableName, null, indexName) + "\"";
	}

	@Override
	protected String autoIncrementClause() {
		return "IDENTITY(1,1)";
	}

	/**
	 * 主键（RecIdx）按查到的约束名删除主键约束，其他索引按数据库中的索引名删除
	 */
	@Override
	public void dropIndex(String tableName, String indexName) {
		if (PRIMARY_INDEX_NAME.equals(indexName)) {
			// Drops every primary-key constraint found under its catalog name. When the table has
			// none, no statement is run.
			for (String constraintName : queryStrings(PRIMARY_KEY_SQL, tableName.toUpperCase())) {
				execute(String.format("ALTER TABLE %s DROP CONSTRAINT \"%s\"", tableName, constraintName));
			}
		} else {
			execute("DROP INDEX " + indexIdentifier(tableName, indexName));
		}
	}

	/**
	 * 不能指定列位置，新列追加在最后
	 */
	@Override
	protected void addColumn(String tableName, String columnDefinition, String afterColumn) {
		// afterColumn is ignored.
		execute(String.format("ALTER TABLE %s ADD %s", tableName, columnDefinition));
	}

	/**
	 * MODIFY重写列的类型、默认值和非空；没有默认值时写DEFAULT NULL以去掉原默认值，自增列没有默认值。
	 * 自增：不再需要时以DROP IDENTITY去掉；已是自增列时不修改（Long类型的自增列总是bigint NOT NULL）；
	 * DM不能给已有的列加上IDENTITY属性，需要自增而列不是自增列时只修改类型和非空，自增保持原样。
	 */
	@Override
	protected void changeColumn(String tableName, TableField field, TableField.ArrayItem arrayItem) {
		String column = columnName(field, arrayItem);
		boolean autoIncrement = isAutoIncrement(field, arrayItem);
		// Checks the identity bit of this exact table and column, both upper-cased as the catalog
		// stores them.
		boolean identity = count("SELECT COUNT(*)" + IDENTITY_CONDITION + " AND o.OBJECT_NAME = ? AND s.NAME = ?",
				tableName.toUpperCase(), column.toUpperCase()) > 0;
		// The column is already an identity column and should stay one, so nothing is altered.
		if (autoIncrement && identity) {
			return;
		}
		if (identity) {
			// Identity is no longer wanted, so it is removed before MODIFY; the statement names
			// only the table.
			execute(String.format("ALTER TABLE %s DROP IDENTITY", tableName));
		}
		// Array items and auto-increment columns are always NOT NULL; only a plain field follows
		// isAllowNull.
		boolean allowNull = !autoIncrement && arrayItem == null && field.isAllowNull();
		// An auto-increment column gets no default. An array item uses its own default rather than
		// the field's.
		String defaultValue = autoIncrement ? null : arrayItem == null ? field.getDefaultValue() : arrayItem.getDefaultValue();
		// For a nullable String field of length 20 with default x, this runs "ALTER TABLE t MODIFY
		// c varchar(20 char) DEFAULT" followed by literal(x) and then NULL. With no default, it
		// writes DEFAULT NULL.
		execute(String.format("ALTER TABLE %s MODIFY %s %s DEFAULT %s %s", tableName, column,
				getColumnDataType(field, arrayItem), defaultValue == null ? "NULL" : literal(defaultValue),
				allowNull ? "NULL" : "NOT NULL"));
	}

	@Override
	protected void renameColumn(String tableName, String columnName, String newColumnName) {
		execute(String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", tableName, columnName, newColumnName));
	}

	/**
	 * 索引名和主键约束名带有表名，改表名后一并改名
	 */
	@Override
	public void renameTable(String table, String newName) {
		// The table is renamed first, so the later catalog queries look up constraints and indexes
		// under the new name.
		execute(String.format("ALTER TABLE %s RENAME TO %s", table, newName));
		// The prefix comes from the old name, because the constraint and index names still carry
		// it.
		String prefix = formatTableName(table).toUpperCase() + "_";
		for (String constraintName : queryStrings(PRIMARY_KEY_SQL, newName.toUpperCase())) {
			// Only names carrying the old prefix are renamed; any other constraint name is left
			// alone.
			if (constraintName.startsWith(prefix)) {
				execute(String.format("ALTER TABLE %s RENAME CONSTRAINT \"%s\" TO %s", newName, constraintName,
						indexIdentifier(newName, constraintName.substring(prefix.length()))));
			}
		}
		// The same prefix swap applies to each index, giving a quoted NEWNAME_suffix through
		// indexIdentifier.
		for (String indexName : queryStrings("SELECT INDEX_NAME FROM USER_INDEXES WHERE TABLE_NAME = ?",
				newName.toUpperCase())) {
			if (indexName.startsWith(prefix)) {
				execute(String.format("ALTER INDEX \"%s\" RENAME TO %s", indexName,
						indexIdentifier(newName, indexName.substring(prefix.length()))));
			}
		}
	}

	/**
	 * 不能移动已有列，表保持不变
	 */
	@Override
	public void synchronizeColumnOrder(Table table) {
	}

	@Override
	public int maximumLength(String tableName, String fieldName) {
		// NVL returns 0 for an empty table or a column that holds only NULLs.
		return count(String.format("SELECT NVL(MAX(LENGTH(%s)), 0) FROM %s", fieldName, tableName));
	}

	/**
	 * 去掉小数部分末尾的0后，小数点后的位数的最大值
	 */
	@Override
	public int maximumScale(String tableName, String fieldName) {
		// Example: 12.3400 becomes "12.3400", RTRIM leaves "12.34" of length 5, and the dot is at
		// position 3, so the scale is 2. A value with no dot counts as 0.
		return count(String.format("SELECT NVL(MAX(CASE WHEN INSTR(v, '.') > 0"
				+ " THEN LENGTH(RTRIM(v, '0')) - INSTR(v, '.') ELSE 0 END), 0)"
				+ " FROM (SELECT CAST(%s AS VARCHAR(64)) v FROM %s) t", fieldName, tableName));
	}

	/**
	 * 字符串按字符计长度（varchar(n char)）
	 */
	@Override
	public String getColumnDataType(TableField column, TableField.ArrayItem arrayItem) {
		// An array item supplies its own type, length and scale; otherwise the field's are used.
		GOTDataType dataType = arrayItem == null ? column.getDataType() : arrayItem.getDataType();
		switch (dataType) {
		case String:
			return String.format("varchar(%s char)", arrayItem == null ? column.getMax_length() : arrayItem.getMax_length());
		case Long:
			return "bigint";
		case Decimal:
			return String.format("decimal(32,%s)", arrayItem == null ? column.getScale() : arrayItem.getScale());
		case Date:
			return "date";
		case Time:
			return "time";
		case DateTime:
			return "timestamp";
		case Boolean:
			return "bit";
		case Enum:
			return "int";
		default:
			// Component, and any type not listed, has no single column type.
			throw new IllegalArgumentException(String.format("%s类型没有对应的列类型：%s", dataType, column));
		}
	}

	/**
	 * 接受建表时的类型（如varchar(20 char)）和USER_TAB_COLUMNS报告的类型（如VARCHAR）
	 */
	@Override
	public GOTDataType getGOTDataType(String dataType) {
		// Drops any parenthesised part and lower-cases, so VARCHAR(20 CHAR) becomes varchar. An
		// unrecognised type returns null.
		switch (dataType.toLowerCase().replaceAll("\\(.*\\)", "").trim()) {
		case "varchar":
		case "varchar2":
		case "char":
		case "character":
		case "text":
		case "longvarchar":
		case "clob":
			return GOTDataType.String;
		case "bigint":
			return GOTDataType.Long;
		case "decimal":
		case "dec":
		case "numeric":
		case "number":
			return GOTDataType.Decimal;
		case "date":
			return GOTDataType.Date;
		case "time":
			return GOTDataType.Time;
		case "timestamp":
		case "datetime":
			return GOTDataType.DateTime;
		case "bit":
			return GOTDataType.Boolean;
		case "int":
		case "integer":
		case "smallint":
			return GOTDataType.Enum;
		default:
			return null;
		}
	}
}
