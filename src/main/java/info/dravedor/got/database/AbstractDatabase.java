/*
 * Base for the dialect-specific database classes. It forwards transaction, execute and query calls
 * unchanged to the JDBCExecuter given at construction, and builds the shared DDL (create table,
 * add, drop, rename and change column, create index) from Table, TableField and TableIndex models.
 * Dialect pieces such as autoIncrementClause, addColumn, changeColumn and renameColumn are left to
 * subclasses. A Component field maps to one column per array item, named "field_item", and table
 * names taken from the models pass through formatTableName before they reach SQL. Reading goes the
 * other way: readerTables filters readTables through the DatabaseConfig and builds Tables in
 * parallel, and readTable assembles one Table from two dialect-supplied queries.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;

public abstract class AbstractDatabase implements Database {
	/**
	 * Logger is bound to AbstractDatabase, so debug lines from subclasses also appear under this
	 * class name.
	 */
	protected Logger log = Logger.getLogger(AbstractDatabase.class);
	
	/**
	 * All SQL, transaction and connection work goes through this executer, so transaction state
	 * lives there and not in this class.
	 */
	private JDBCExecuter jdbcExecuter;
	/** 数据库配置信息 */
	private DatabaseConfig databaseConfig;
	
	public AbstractDatabase(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		this.jdbcExecuter = jdbcExecuter;
		this.databaseConfig = databaseConfig;
	}
	
	/**
	 * The delegating methods are final, so a dialect subclass cannot change how SQL reaches the
	 * executer.
	 */
	@Override
	public final void beginTransaction() {
		jdbcExecuter.beginTransaction();
	}

	@Override
	public final void commitTransaction() {
		jdbcExecuter.commitTransaction();
	}

	@Override
	public final void rollbackTransaction() {
		jdbcExecuter.rollbackTransaction();
	}

	@Override
	public final void close() {
		jdbcExecuter.close();
	}

	@Override
	public final void execute(String sql) {
		jdbcExecuter.execute(sql);
	}

	@Override
	public final void execute(String sql, Object[] params) {
		jdbcExecuter.execute(sql, params);
	}

	@Override
	public final <T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action) {
		return jdbcExecuter.execute(sql, params, action);
	}

	@Override
	public final void execute(String sql, Map<String, Object> params) {
		jdbcExecuter.execute(sql, params);
	}

	@Override
	public final <T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action) {
		return jdbcExecuter.execute(sql, params, action);
	}

	@Override
	public final <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException {
		return jdbcExecuter.query(sql, rse);
	}

	@Override
	public final <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException {
		return jdbcExecuter.query(sql, args, rse);
	}

	@Override
	public final <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException {
		return jdbcExecuter.query(sql, paramMap, rse);
	}
	
	@Override
	public final String getCatalog() {
		return jdbcExecuter.getCatalog();
	}
	
	/**
	 * The database name is the catalog reported by the executer.
	 */
	@Override
	public final String getDatabaseName() {
		return getCatalog();
	}
	
	@Override
	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}
	
	@Override
	public void synchronizeTable(Table table) {
		if(!exitTable(table.getDBTableName())) {
			throw new ERPException(String.format("数据库%s表不存在", table.getTableName()));
		}
		throw new ERPException("功能暂未实现");
	}
	
	@Override
	public boolean isUniqueColumn(String tableName, String[] columnNames) {
		// With columns, builds e.g. for {"A","B"} "SELECT A FROM T GROUP BY A, B HAVING
		// COUNT(*)>1"; any returned row means a duplicated combination, so the result is unique
		// only when no row comes back.
		boolean unique = false;
		long startTimeMillis = System.currentTimeMillis();
		if(columnNames != null && columnNames.length > 0) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT " + columnNames[0] + " FROM ").append(tableName);
			sqlBuilder.append(" GROUP BY ");
			for(int i = 0 ; i < columnNames.length ; i++) {
				sqlBuilder.append(columnNames[i]);
				if(i < columnNames.length - 1) {
					sqlBuilder.append(", ");
				}
			}
			sqlBuilder.append(" HAVING COUNT(*)>1");
			String sql = sqlBuilder.toString();
			unique = query(sql, new ResultSetExtractor<Boolean>() {
				@Override
				public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
					return !rs.next();
				}
			});
		} else {
			// Null or empty columnNames: the whole table is counted instead, and it is unique when
			// it holds zero or one row.
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(*) FROM ").append(tableName);
			String sql = sqlBuilder.toString();
			unique = query(sql, new ResultSetExtractor<Boolean>() {
				@Override
				public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
					return rs.next() && rs.getInt(1) <= 1;
				}
			});
		}
		// Only queries slower than 50 ms are logged; the logged time is measured again, so it can
		// be slightly larger than the one tested.
		if(System.currentTimeMillis() - startTimeMillis > 50) {
			log.debug(String.format("isUniqueColumn tableName：%s，columnNames：%s, timeMillis：%s ms",
					tableName, Arrays.toString(columnNames), (System.currentTimeMillis() - startTimeMillis)));
		}
		return unique;
	}
	
	@Override
	public int getRowCount(String tableName) {
		long startTimeMillis = System.currentTimeMillis();
		// COUNT(RecId) skips rows whose RecId is null, and the table must have a RecId column for
		// the query to run.
		String sql = String.format("SELECT COUNT(RecId) FROM %s", tableName);
		int rowCount = query(sql, new ResultSetExtractor<Integer>() {
			@Override
			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				return rs.next() ? rs.getInt(1) : 0;
			}
		});
		if(System.currentTimeMillis() - startTimeMillis > 50) {
			log.debug(String.format("getRowCount tableName:%s, timeMillis：%s ms",
					tableName, (System.currentTimeMillis() - startTimeMillis)));
		}
		return rowCount;
	}
	
	@Override
	public int queryColumnDataNullCount(String tableName, String columnName) {
		// Table and column names are inserted as given, with alias t; a result without rows gives
		// 0.
		return query(String.format("SELECT COUNT(*) FROM %s t WHERE t.%s IS NULL ", tableName, columnName),
				new ResultSetExtractor<Integer>() {
			@Override
			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				return rs.next() ? rs.getInt(1) : 0;
			}
		});
	}
	
	@Override
	public boolean exitColumn(TableField column) {
		// A Component field exists only if every one of its array item columns exists; an empty
		// item list gives true.
		if(column.getDataType() == GOTDataType.Component) {
			List<TableField.ArrayItem> arrayItems = column.getArrayItems();
			for(TableField.ArrayItem arrayItem : arrayItems) {
				if(!exitColumn(arrayItem)) {
					return false;
				}
			}
			return true;
		} else {
			String tableName = formatTableName(column.getDBTableName());
			String columnName = column.getDBFieldName();
			return exitColumn(tableName, columnName);
		}
	}
	
	@Override
	public boolean exitColumn(TableField.ArrayItem arrayItem) {
		TableField column = arrayItem.getTableField();
		String tableName = formatTableName(column.getDBTableName());
		// Same "field_item" naming as columnName, so lookups match the columns createColumn adds.
		String columnName = column.getDBFieldName() + "_" + arrayItem.getItemName();
		return exitColumn(tableName, columnName);
	}
	
	protected String formatTableName(String tableName) {
		// Splits at the last dot: "a.b.Entity" becomes "a_b$Entity"; a name without a dot is
		// returned unchanged. This is the same rule the default getDBIndexName applies to index
		// names.
		if(tableName.contains(".")) {
			String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
			String simpleEntityName = tableName.substring(tableName.lastIndexOf(".") + 1);
			String dbTableName = solutionName.replace(".", "_") + "$" + simpleEntityName; 
			return dbTableName;
		} else {
			return tableName;
		}
	}

	/**
	 * 读取数据库所有表
	 * @return {@link Table}
	 */
	@Override
	public Collection<Table> readerTables() {
		boolean parallel = true;
		long startTimeMillis = System.currentTimeMillis();
		List<Table> tables;
		if(parallel) {
			// Each name is read on the common fork-join pool, so readerTable and the shared
			// executer are called from several threads at once; null tables are dropped, and the
			// list keeps the order of readTableNames.
			tables = readTableNames().parallelStream().map(tableName -> readerTable(tableName))
					.filter(table -> table != null).collect(Collectors.toList());
		} else {
			tables = readTableNames().stream().map(tableName -> readerTable(tableName)).collect(Collectors.toList());
		}
		log.debug(String.format("reader database tables %s ms", System.currentTimeMillis() - startTimeMillis));
		return tables;
	}
	
	/**
	 * 读取数据库所有表名
	 * @return 表名集合
	 */
	protected List<String> readTableNames() {
		// A name is dropped when it matches any ignore regex of the config.
		return readTables().stream().filter(tableName -> !getDatabaseConfig().ignoreReader(tableName))
				.collect(Collectors.toList());
	}

	/** 数据字典中主键索引的名称 */
	protected static final String PRIMARY_INDEX_NAME = "RecIdx";

	/**
	 * 列在数据库中的名字：普通字段为字段的数据库名，维度项为“字段数据库名_维度项名”
	 */
	protected static String columnName(TableField field, TableField.ArrayItem arrayItem) {
		return arrayItem == null ? field.getDBFieldName() : field.getDBFieldName() + "_" + arrayItem.getItemName();
	}

	protected String tableName(TableField field) {
		return formatTableName(field.getDBTableName());
	}

	/**
	 * 列定义：名称 类型 [自增] NULL/NOT NULL [DEFAULT 值]；维度项不允许NULL，自增列没有默认值
	 */
	protected String columnDefinition(TableField field, TableField.ArrayItem arrayItem) {
		// Worked example: nullable field Name with default "O'K" gives "Name <type> NULL DEFAULT
		// 'O''K'"; an auto-increment column returns early with no NULL option and no default.
		StringBuilder definition = new StringBuilder(columnName(field, arrayItem)).append(' ')
				.append(getColumnDataType(field, arrayItem));
		if (isAutoIncrement(field, arrayItem)) {
			return definition.append(' ').append(autoIncrementClause()).append(" NOT NULL").toString();
		}
		definition.append(arrayItem == null && field.isAllowNull() ? " NULL" : " NOT NULL");
		String defaultValue = arrayItem == null ? field.getDefaultValue() : arrayItem.getDefaultValue();
		if (defaultValue != null) {
			definition.append(" DEFAULT ").append(literal(defaultValue));
		}
		return definition.toString();
	}

	/** 只有Long类型的字段才自增 */
	protected static boolean isAutoIncrement(TableField field, TableField.ArrayItem arrayItem) {
		// Array items never auto-increment, and the flag is ignored unless the field type is Long.
		return arrayItem == null && field.isAutoIncrement() && field.getDataType() == GOTDataType.Long;
	}

	protected static String literal(String value) {
		// Doubles each single quote, so "it's" becomes 'it''s'; every default is emitted as a
		// quoted string whatever the column type.
		return "'" + value.replace("'", "''") + "'";
	}

	/** 自增列的SQL子句 */
	protected abstract String autoIncrementClause();

	/** 建表语句中的主键子句 */
	protected String primaryKeyClause(String tableName, String indexName, String columns) {
		// columns arrives already joined; the constraint name goes through indexIdentifier, so a
		// subclass override of getDBIndexName also changes it.
		return String.format("CONSTRAINT %s PRIMARY KEY (%s)", indexIdentifier(tableName, indexName), columns);
	}

	/** Database接口默认的索引名转换（带点的名称转为“命名空间$名称”） */
	protected String defaultDBIndexName(String indexName) {
		// Calls the interface default directly, skipping any subclass override: "a.b.Idx" becomes
		// "a_b$Idx".
		return Database.super.getDBIndexName(null, null, null, indexName);
	}

	/** SQL中引用的索引名 */
	protected String indexIdentifier(String tableName, String indexName) {
		// Only table and index names are passed; the id arguments are null, so overrides of
		// getDBIndexName must accept null ids.
		return getDBIndexName(null, tableName, null, indexName);
	}

	/**
	 * 新增列；afterColumn为null或数据库不能指定列位置时追加在最后
	 */
	protected abstract void addColumn(String tableName, String columnDefinition, String afterColumn);

	/** 按对象修改列的类型、长度、小数位数、非空、默认值、自增 */
	protected abstract void changeColumn(String tableName, TableField field, TableField.ArrayItem arrayItem);

	protected abstract void renameColumn(String tableName, String columnName, String newColumnName);

	@Override
	public void createTable(Table table) {
		// Builds one CREATE TABLE holding every column and the primary key constraint; a Component
		// field contributes one definition per array item in item order.
		String tableName = formatTableName(table.getDBTableName());
		List<String> definitions = new ArrayList<>();
		for (TableField field : table.getTableFields()) {
			if (field.getDataType() == GOTDataType.Component) {
				field.getArrayItems().forEach(arrayItem -> definitions.add(columnDefinition(field, arrayItem)));
			} else {
				definitions.add(columnDefinition(field, null));
			}
		}
		TableIndex primaryIndex = table.getPrimaryIndex();
		if (primaryIndex != null) {
			definitions.add(primaryKeyClause(tableName, primaryIndex.getDBIndexName(),
					String.join(", ", primaryIndex.getDBIndexFields())));
		}
		execute(String.format("CREATE TABLE %s (%s)", tableName, String.join(", ", definitions)));
		// Primary indexes are skipped because they are already in CREATE TABLE; each other index
		// is one more statement, so a failure here leaves the table already created.
		table.getTableIndexs().stream().filter(index -> !index.isPrimarykey()).forEach(this::createIndex);
	}

	/** 新列要跟在其后的列：组合字段为其最后一个维度项列；null时为null */
	private static String afterColumn(TableField afterField) {
		if (afterField == null) {
			return null;
		}
		// For a Component field the new column follows its last item column, so it lands after the
		// whole group.
		return afterField.getDataType() == GOTDataType.Component
				? columnName(afterField, afterField.getLastArrayItem()) : columnName(afterField, null);
	}

	@Override
	public void createColumn(TableField field, TableField afterField) {
		// Each item column is placed after the previous one to keep item order: items Q1, Q2 of
		// field F after X give F_Q1 after X, then F_Q2 after F_Q1.
		String afterColumn = afterColumn(afterField);
		if (field.getDataType() == GOTDataType.Component) {
			for (TableField.ArrayItem arrayItem : field.getArrayItems()) {
				addColumn(tableName(field), columnDefinition(field, arrayItem), afterColumn);
				afterColumn = columnName(field, arrayItem);
			}
		} else {
			addColumn(tableName(field), columnDefinition(field, null), afterColumn);
		}
	}

	@Override
	public void createColumn(TableField.ArrayItem arrayItem, TableField afterField) {
		TableField field = arrayItem.getTableField();
		addColumn(tableName(field), columnDefinition(field, arrayItem), afterColumn(afterField));
	}

	@Override
	public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem afterArrayItem) {
		TableField field = arrayItem.getTableField();
		// A null afterArrayItem lets addColumn append the column at the end.
		addColumn(tableName(field), columnDefinition(field, arrayItem),
				afterArrayItem == null ? null : columnName(afterArrayItem.getTableField(), afterArrayItem));
	}

	@Override
	public void createIndex(TableIndex index) {
		String tableName = formatTableName(index.getDBTableName());
		String columns = String.join(", ", index.getDBIndexFields());
		// A primary key is added as "ALTER TABLE t ADD CONSTRAINT ..."; any other index becomes
		// e.g. "CREATE UNIQUE INDEX ix ON t (A, B)".
		if (index.isPrimarykey()) {
			execute(String.format("ALTER TABLE %s ADD %s", tableName,
					primaryKeyClause(tableName, index.getDBIndexName(), columns)));
		} else {
			execute(String.format("CREATE %sINDEX %s ON %s (%s)", index.isUnique() ? "UNIQUE " : "",
					indexIdentifier(tableName, index.getDBIndexName()), tableName, columns));
		}
	}

	@Override
	public boolean exitIndex(TableIndex index) {
		return exitIndex(formatTableName(index.getDBTableName()), index.getDBIndexName());
	}

	@Override
	public void dropIndex(TableIndex index) {
		dropIndex(formatTableName(index.getDBTableName()), index.getDBIndexName());
	}

	@Override
	public void dropTable(String tableName) {
		// The name is used as given, without formatTableName.
		execute("DROP TABLE " + tableName);
	}

	@Override
	public void dropColumn(TableField column) {
		// One DROP COLUMN statement is issued per array item column.
		if (column.getDataType() == GOTDataType.Component) {
			column.getArrayItems().forEach(this::dropColumn);
		} else {
			dropColumn(tableName(column), columnName(column, null));
		}
	}

	@Override
	public void dropColumn(TableField.ArrayItem arrayItem) {
		dropColumn(tableName(arrayItem.getTableField()), columnName(arrayItem.getTableField(), arrayItem));
	}

	@Override
	public void dropColumn(String tableName, String fieldName) {
		execute(String.format("ALTER TABLE %s DROP COLUMN %s", tableName, fieldName));
	}

	/**
	 * 字段改名为newName（数据库名）；组合字段的每个维度项列改为“newName_维度项名”
	 */
	@Override
	public void renameColumn(TableField column, String newName) {
		// Each item column keeps its item suffix: field Amt with items Q1, Q2 renamed to Total
		// gives Amt_Q1 to Total_Q1 and Amt_Q2 to Total_Q2.
		if (column.getDataType() == GOTDataType.Component) {
			for (TableField.ArrayItem arrayItem : column.getArrayItems()) {
				renameColumn(tableName(column), columnName(column, arrayItem), newName + "_" + arrayItem.getItemName());
			}
		} else {
			renameColumn(tableName(column), columnName(column, null), newName);
		}
	}

	/**
	 * 维度项列改名为“fieldName_itemName”
	 */
	@Override
	public void renameColumn(TableField.ArrayItem arrayItem, String fieldName, String itemName) {
		// The current column name comes from the model, so the model must still hold the old names
		// when this is called.
		renameColumn(tableName(arrayItem.getTableField()), columnName(arrayItem.getTableField(), arrayItem),
				fieldName + "_" + itemName);
	}

	@Override
	public void changeColumn(TableField column) {
		// A Component field is changed item by item through the subclass changeColumn.
		if (column.getDataType() == GOTDataType.Component) {
			column.getArrayItems().forEach(this::changeColumn);
		} else {
			changeColumn(tableName(column), column, null);
		}
	}

	@Override
	public void changeColumn(TableField.ArrayItem arrayItem) {
		changeColumn(tableName(arrayItem.getTableField()), arrayItem.getTableField(), arrayItem);
	}

	/**
	 * 按查询结果组装表结构。columnSql按列顺序返回：COLUMN_NAME, DATA_TYPE, CHAR_LENGTH,
	 * NUMERIC_SCALE, NULLABLE(1/0), AUTO_INCREMENT(1/0)；indexSql按索引名、列顺序返回：
	 * INDEX_NAME, COLUMN_NAME, IS_UNIQUE(1/0), IS_PRIMARY(1/0)。两者使用同样的参数。
	 */
	protected Table readTable(String tableName, String columnSql, String indexSql, Object... params) {
		Table table = new Table();
		table.setTableName(tableName);
		// Fields are added in result order, and getGOTDataType maps each database type name to a
		// GOTDataType.
		query(columnSql, params, rs -> {
			while (rs.next()) {
				TableField field = new TableField();
				field.setTableName(tableName);
				field.setFieldName(rs.getString(1));
				field.setDataType(getGOTDataType(rs.getString(2)));
				field.setMax_length(rs.getInt(3));
				field.setScale(rs.getInt(4));
				field.setAllowNull(rs.getInt(5) == 1);
				field.setAutoIncrement(rs.getInt(6) == 1);
				table.addTableField(field);
			}
			return null;
		});
		query(indexSql, params, rs -> {
			TableIndex index = null;
			while (rs.next()) {
				boolean primary = rs.getInt(4) == 1;
				// Primary key indexes always take the dictionary name RecIdx, whatever the
				// database calls them.
				String indexName = primary ? PRIMARY_INDEX_NAME : getGOTIndexName(tableName, rs.getString(1));
				// A new index starts only when the name changes, so rows must arrive grouped by
				// index name: (IX1,A),(IX1,B),(IX2,C) gives IX1[A,B] and IX2[C]. Unique and
				// primary flags come from the first row of each group.
				if (index == null || !Objects.equals(index.getIndexName(), indexName)) {
					index = new TableIndex();
					index.setTableName(tableName);
					index.setIndexName(indexName);
					index.setUnique(rs.getInt(3) == 1);
					index.setPrimarykey(primary);
					table.addTableIndex(index);
				}
				index.addIndexField(rs.getString(2));
			}
			return null;
		});
		return table;
	}

	/**
	 * 数据库中的索引名还原为数据字典中的索引名，getDBIndexName的逆运算
	 */
	protected String getGOTIndexName(String tableName, String dbIndexName) {
		// Returns the name unchanged; subclasses override it to undo their getDBIndexName
		// conversion.
		return dbIndexName;
	}

	/** 查询结果第一行第一列的整数，没有行时为0 */
	protected int count(String sql, Object... params) {
		return query(sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	/** 查询结果第一列的字符串 */
	protected List<String> queryStrings(String sql, Object... params) {
		// An empty result gives an empty list; SQL NULL values appear as null entries.
		return query(sql, params, rs -> {
			List<String> values = new ArrayList<>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values;
		});
	}
}
