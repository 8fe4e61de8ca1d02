/*
 * SQL Server dialect of AbstractDatabase. It queries INFORMATION_SCHEMA and the sys views for the
 * user's default schema, SCHEMA_NAME() or SCHEMA_ID(). A column with a default constraint or an
 * index cannot be dropped or altered directly. So dropColumn and changeColumn first drop the
 * column's default constraint and the indexes on it, and changeColumn rebuilds those indexes from
 * definitions read beforehand. Renames go through sp_rename with bound parameters, and columns are
 * never repositioned.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * SQL Server。名称按书写保存，比较不区分大小写。主键约束名在schema内唯一，建为“PK_表名”，
 * 读取时报告为RecIdx；普通索引名在表内唯一，保持数据字典中的名称。目录查询限于当前数据库中
 * 当前用户的默认schema。
 */
public class SQLServerDatabaseImpl extends AbstractDatabase {

	/**
	 * COLUMNPROPERTY reports the identity flag for the schema-qualified table, and COALESCE turns
	 * a NULL result into 0.
	 */
	private static final String COLUMN_SQL = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_SCALE,"
			+ " CASE WHEN IS_NULLABLE = 'YES' THEN 1 ELSE 0 END,"
			+ " COALESCE(COLUMNPROPERTY(OBJECT_ID(QUOTENAME(TABLE_SCHEMA) + '.' + QUOTENAME(TABLE_NAME)), COLUMN_NAME, 'IsIdentity'), 0)"
			+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA_NAME() AND TABLE_NAME = ?"
			+ " ORDER BY ORDINAL_POSITION";

	/** 不含堆（type 0）和包含列（INCLUDE） */
	private static final String INDEX_SQL = "SELECT i.name, c.name, CAST(i.is_unique AS int), CAST(i.is_primary_key AS int)"
			+ " FROM sys.indexes i JOIN sys.tables t ON t.object_id = i.object_id"
			+ " JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id"
			+ " JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id"
			+ " WHERE t.schema_id = SCHEMA_ID() AND t.name = ? AND i.type > 0 AND ic.is_included_column = 0"
			+ " ORDER BY i.name, ic.key_ordinal";

	private static final String PRIMARY_KEY_SQL = "SELECT k.name FROM sys.key_constraints k"
			+ " JOIN sys.tables t ON t.object_id = k.parent_object_id"
			+ " WHERE k.type = 'PK' AND t.schema_id = SCHEMA_ID() AND t.name = ?";

	/**
	 * Names of default constraints on one column of one table; dropDefaultConstraint drops each
	 * one returned.
	 */
	private static final String DEFAULT_CONSTRAINT_SQL = "SELECT d.name FROM sys.default_constraints d"
			+ " JOIN sys.tables t ON t.object_id = d.parent_object_id"
			+ " JOIN sys.columns c ON c.object_id = d.parent_object_id AND c.column_id = d.parent_column_id"
			+ " WHERE t.schema_id = SCHEMA_ID() AND t.name = ? AND c.name = ?";

	/**
	 * Counts to 1 when the named column is an identity column.
	 */
	private static final String IDENTITY_SQL = "SELECT COUNT(*) FROM sys.columns c"
			+ " JOIN sys.tables t ON t.object_id = c.object_id"
			+ " WHERE t.schema_id = SCHEMA_ID() AND t.name = ? AND c.name = ? AND c.is_identity = 1";

	public SQLServerDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
	}

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.SQLServer;
	}

	@Override
	public boolean isIdentifierCS() {
		return false;
	}

	@Override
	public boolean exitDatabase(String databaseName) {
		// Looks in sys.databases at server level, while table queries stay within the default
		// schema.
		return count("SELECT COUNT(*) FROM sys.databases WHERE name = ?", databaseName) > 0;
	}

	@Override
	public void createDatabase(String databaseName) {
		execute("CREATE DATABASE " + databaseName);
	}

	@Override
	public List<String> readTables() {
		return queryStrings("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA_NAME()"
				+ " AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME");
	}

	@Override
	public boolean exitTable(String tableName) {
		return count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA_NAME()"
				+ " AND TABLE_TYPE = 'BASE TABLE' AND TABLE_NAME = ?", tableName) > 0;
	}

	@Override
	public boolean exitColumn(String tableName, String columnName) {
		return count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA_NAME()"
				+ " AND TABLE_NAME = ? AND COLUMN_NAME = ?", tableName, columnName) > 0;
	}

	/**
	 * 主键（RecIdx）按表是否有主键判断，其他索引按表内的索引名判断
	 */
	@Override
	public boolean exitIndex(String tableName, String indexName) {
		if (PRIMARY_INDEX_NAME.equals(indexName)) {
			// RecIdx exists when the table has any primary-key constraint, whatever it is named.
			return !queryStrings(PRIMARY_KEY_SQL, tableName).isEmpty();
		}
		return count("SELECT COUNT(*) FROM sys.indexes i JOIN sys.tables t ON t.object_id = i.object_id"
				+ " WHERE t.schema_id = SCHEMA_ID() AND t.name = ? AND i.name = ?",
				tableName, getDBIndexName(null, tableName, null, indexName)) > 0;
	}

	@Override
	public Table readerTable(String tableName) {
		return exitTable(tableName) ? readTable(tableName, COLUMN_SQL, INDEX_SQL, tableName) : null;
	}

	/**
	 * 主键约束名在schema内唯一，按表名命名为“PK_表名”
	 */
	@Override
	protected String primaryKeyClause(String tableName, String indexName, String columns) {
		// Named from the table, so renameTable can find and rename it later.
		return String.format("CONSTRAINT %s PRIMARY KEY (%s)", primaryKeyName(tableName), columns);
	}

	private String primaryKeyName(String tableName) {
		return "PK_" + formatTableName(tableName);
	}

	/** 从目录中读出的名称加方括号引用 */
	private static String quoteName(String name) {
		// A closing bracket inside the name is doubled, so a]b becomes [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}

	@Override
	protected String autoIncrementClause() {
		return "IDENTITY(1,1)";
	}

	/**
	 * 主键（RecIdx）删除表上实际的主键约束，不论其名称
	 */
	@Override
	public void dropIndex(String tableName, String indexName) {
		if (PRIMARY_INDEX_NAME.equals(indexName)) {
			// Drops every primary-key constraint found, under its actual name quoted by quoteName.
			for (String constraintName : queryStrings(PRIMARY_KEY_SQL, tableName)) {
				execute(String.format("ALTER TABLE %s DROP CONSTRAINT %s", tableName, quoteName(constraintName)));
			}
		} else {
			execute(String.format("DROP INDEX %s ON %s", getDBIndexName(null, tableName, null, indexName), tableName));
		}
	}

	/**
	 * 删除列上的默认值约束
	 */
	private void dropDefaultConstraint(String tableName, String columnName) {
		// Catalog names are quoted because a generated constraint name is not written by this
		// code.
		for (String constraintName : queryStrings(DEFAULT_CONSTRAINT_SQL, tableName, columnName)) {
			execute(String.format("ALTER TABLE %s DROP CONSTRAINT %s", tableName, quoteName(constraintName)));
		}
	}

	/**
	 * 表上使用该列的索引（含主键RecIdx），名称和列按数据库中的写法
	 */
	private List<TableIndex> indexesOn(String tableName, String columnName) {
		// Reads the table back from the catalog, so the table must exist; readerTable returns null
		// for a missing one. Column names match without regard to case, as SQL Server compares
		// them.
		return readerTable(tableName).getTableIndexs().stream()
				.filter(index -> index.getIndexFields().stream().anyMatch(columnName::equalsIgnoreCase))
				.collect(Collectors.toList());
	}

	/**
	 * 列上有默认值约束或索引时不能删除列，先删除默认值约束和使用该列的索引
	 */
	@Override
	public void dropColumn(String tableName, String fieldName) {
		// Order matters: the default constraint and the indexes on the column must be gone before
		// the base class drops the column.
		dropDefaultConstraint(tableName, fieldName);
		indexesOn(tableName, fieldName).forEach(this::dropIndex);
		super.dropColumn(tableName, fieldName);
	}

	/**
	 * 不能指定列位置，新列追加在最后（ADD后没有COLUMN关键字）；有默认值时加WITH VALUES，
	 * 已有的行也填入默认值（否则允许NULL的新列在已有行中为NULL）
	 */
	@Override
	protected void addColumn(String tableName, String columnDefinition, String afterColumn) {
		// WITH VALUES is added only when the definition contains " DEFAULT ".
		execute(String.format("ALTER TABLE %s ADD %s%s", tableName, columnDefinition,
				columnDefinition.contains(" DEFAULT ") ? " WITH VALUES" : ""));
	}

	/**
	 * ALTER COLUMN修改类型、长度、小数位数和非空；默认值是约束，先删除列上原有的默认值约束，
	 * 对象有默认值时再添加（自增列没有默认值）。ALTER COLUMN不能增加或去掉IDENTITY：
	 * 数据库中的自增列保持原样（自增列不能为NULL、不能有默认值，通常还是主键列，不能ALTER），
	 * 对象为自增而数据库列不是自增时，只改为bigint NOT NULL。索引或主键使用的列不能ALTER，
	 * 先删除这些索引，修改后按原样重建。
	 */
	@Override
	protected void changeColumn(String tableName, TableField field, TableField.ArrayItem arrayItem) {
		String column = columnName(field, arrayItem);
		// An identity column is left completely unchanged.
		if (count(IDENTITY_SQL, tableName, column) > 0) {
			return;
		}
		// The old default constraint goes first, because ALTER COLUMN fails while one is attached.
		dropDefaultConstraint(tableName, column);
		// The index definitions are captured before they are dropped so they can be rebuilt
		// unchanged at the end.
		List<TableIndex> indexes = indexesOn(tableName, column);
		indexes.forEach(this::dropIndex);
		boolean autoIncrement = isAutoIncrement(field, arrayItem);
		// Array items and auto-increment columns are always NOT NULL; only a plain field follows
		// isAllowNull.
		boolean allowNull = !autoIncrement && arrayItem == null && field.isAllowNull();
		// For a Long field that is auto-increment but not yet identity, this runs "ALTER TABLE t
		// ALTER COLUMN c bigint NOT NULL".
		execute(String.format("ALTER TABLE %s ALTER COLUMN %s %s %s", tableName, column,
				getColumnDataType(field, arrayItem), allowNull ? "NULL" : "NOT NULL"));
		String defaultValue = arrayItem == null ? field.getDefaultValue() : arrayItem.getDefaultValue();
		if (!autoIncrement && defaultValue != null) {
			// The constraint is added unnamed; DEFAULT_CONSTRAINT_SQL later finds it by table and
			// column.
			execute(String.format("ALTER TABLE %s ADD DEFAULT %s FOR %s", tableName, literal(defaultValue), column));
		}
		// Rebuilds each index dropped above from its captured definition.
		indexes.forEach(this::createIndex);
	}

	@Override
	protected void renameColumn(String tableName, String columnName, String newColumnName) {
		// sp_rename takes the old name as table.column and the new bare column name, with 'COLUMN'
		// as the object type.
		execute("EXEC sp_rename ?, ?, 'COLUMN'", new Object[] { tableName + "." + columnName, newColumnName });
	}

	/**
	 * 主键约束名带有表名，改表名后一并改主键约束名（仅当其名称为“PK_原表名”时）
	 */
	@Override
	public void renameTable(String table, String newName) {
		// After the table is renamed, the primary key is renamed only when its name equals PK_
		// plus the old name, ignoring case.
		execute("EXEC sp_rename ?, ?", new Object[] { table, newName });
		String primaryKeyName = primaryKeyName(table);
		for (String constraintName : queryStrings(PRIMARY_KEY_SQL, newName)) {
			if (constraintName.equalsIgnoreCase(primaryKeyName)) {
				execute("EXEC sp_rename ?, ?, 'OBJECT'", new Object[] { constraintName, primaryKeyName(newName) });
			}
		}
	}

	/**
	 * 不能移动已有列，表保持不变
	 */
	@Override
	public void synchronizeColumnOrder(Table table) {
	}

	/**
	 * 按nvarchar计算字符数（DATALENGTH的一半），末尾空格也计入（LEN不计末尾空格）
	 */
	@Override
	public int maximumLength(String tableName, String fieldName) {
		// DATALENGTH counts bytes, two per nvarchar character, so "ab " gives 6 / 2 = 3; trailing
		// spaces count.
		return count(String.format("SELECT COALESCE(MAX(DATALENGTH(CAST(%s AS nvarchar(max)))), 0) / 2 FROM %s",
				fieldName, tableName));
	}

	/**
	 * 去掉小数部分末尾的0后，小数点后的位数的最大值
	 */
	@Override
	public int maximumScale(String tableName, String fieldName) {
		// Example: "12.3400" has LEN 7 and its dot at 3, and PATINDEX finds the first non-zero of
		// "0043.21" at 3, so 7 - 3 - 3 + 1 = 2. For "12.0", the dot is found at 2, so 4 - 3 - 2 +
		// 1 = 0. Each %% reaches SQL as %.
		return count(String.format("SELECT COALESCE(MAX(CASE WHEN CHARINDEX('.', v) > 0"
				+ " THEN LEN(v) - CHARINDEX('.', v) - PATINDEX('%%[^0]%%', REVERSE(v)) + 1 ELSE 0 END), 0)"
				+ " FROM (SELECT CAST(%s AS varchar(64)) v FROM %s) t", fieldName, tableName));
	}

	@Override
	public String getColumnDataType(TableField column, TableField.ArrayItem arrayItem) {
		GOTDataType dataType = arrayItem == null ? column.getDataType() : arrayItem.getDataType();
		switch (dataType) {
		case String:
			// nvarchar(n) holds n characters regardless of the characters used.
			return String.format("nvarchar(%s)", arrayItem == null ? column.getMax_length() : arrayItem.getMax_length());
		case Long:
			return "bigint";
		case Decimal:
			return String.format("decimal(32,%s)", arrayItem == null ? column.getScale() : arrayItem.getScale());
		case Date:
			return "date";
		case Time:
			return "time";
		case DateTime:
			// Dates and times are written as datetime2; reading also accepts datetime and
			// smalldatetime.
			return "datetime2";
		case Boolean:
			return "bit";
		case Enum:
			return "int";
		default:
			throw new IllegalArgumentException(String.format("%s类型没有对应的列类型：%s", dataType, column));
		}
	}

	/**
	 * 接受建表时的类型（如nvarchar(20)）和INFORMATION_SCHEMA报告的类型（如nvarchar）
	 */
	@Override
	public GOTDataType getGOTDataType(String dataType) {
		// Drops any parenthesised part and lower-cases, so nvarchar(20) becomes nvarchar. An
		// unrecognised type returns null.
		switch (dataType.toLowerCase().replaceAll("\\(.*\\)", "").trim()) {
		case "nvarchar":
		case "varchar":
		case "nchar":
		case "char":
		case "ntext":
		case "text":
			return GOTDataType.String;
		case "bigint":
			return GOTDataType.Long;
		case "decimal":
		case "numeric":
			return GOTDataType.Decimal;
		case "date":
			return GOTDataType.Date;
		case "time":
			return GOTDataType.Time;
		case "datetime2":
		case "datetime":
		case "smalldatetime":
			return GOTDataType.DateTime;
		case "bit":
			return GOTDataType.Boolean;
		case "int":
		case "smallint":
		case "tinyint":
			return GOTDataType.Enum;
		default:
			return null;
		}
	}
}
