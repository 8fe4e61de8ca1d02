package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Base for the dialect classes. All statement and transaction calls are forwarded to the one
 * JDBCExecuter given at construction. Those methods are final, so subclasses cannot bypass it.
 */
public abstract class AbstractDatabase implements Database {
	protected Logger log = Logger.getLogger(AbstractDatabase.class);
	
	private JDBCExecuter jdbcExecuter;
	/** 数据库配置信息 */
	private DatabaseConfig databaseConfig;
	
	public AbstractDatabase(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		this.jdbcExecuter = jdbcExecuter;
		this.databaseConfig = databaseConfig;
	}
	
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
	 * Same value as getCatalog: the catalog of the executer's connection.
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
		// The lookup uses the database table name, but the error reports the logical table name.
		if(!exitTable(table.getDBTableName())) {
			throw new ERPException(String.format("数据库%s表不存在", table.getTableName()));
		}
		throw new ERPException("功能暂未实现");
	}
	
	/**
	 * True when no two rows share the same values in all given columns. For example, {A, B} gives
	 * "SELECT A FROM t GROUP BY A, B HAVING COUNT(*)>1", and the columns are unique when no row
	 * comes back. With null or no columns, true only when the table has at most one row.
	 */
	@Override
	public boolean isUniqueColumn(String tableName, String[] columnNames) {
		boolean unique = false;
		long startTimeMillis = System.currentTimeMillis();
		if(columnNames != null && columnNames.length > 0) {
			StringBuilder sqlBuilder = new StringBuilder();
			// Only whether any row exists is read, so selecting the first column is enough.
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
		// Only calls slower than 50 ms are logged. The logged time is measured again, so it can be
		// a little higher than the time checked.
		if(System.currentTimeMillis() - startTimeMillis > 50) {
			log.debug(String.format("isUniqueColumn tableName：%s，columnNames：%s, timeMillis：%s ms",
					tableName, Arrays.asList(columnNames), (System.currentTimeMillis() - startTimeMillis)));
		}
		return unique;
	}
	
	@Override
	public int getRowCount(String tableName) {
		long startTimeMillis = System.currentTimeMillis();
		// COUNT(RecId) skips rows whose RecId is NULL, and the table must have a RecId column.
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
		// Table and column names go into the SQL text as given, so they must already be the
		// database names.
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
		// Item columns are named field + "_" + item, e.g. field Amount with item Tax gives
		// Amount_Tax.
		String columnName = column.getDBFieldName() + "_" + arrayItem.getItemName();
		return exitColumn(tableName, columnName);
	}
	
	/**
	 * Maps a dotted name to a table name: the part before the last dot with its dots turned into
	 * "_", then "$", then the last part. For example, "a.b.Order" gives "a_b$Order". Names without
	 * a dot are returned unchanged.
	 */
	protected String formatTableName(String tableName) {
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
			// Tables are read on the common fork-join pool, so readerTable and the executer are
			// called from several threads at once. Null results are dropped, and the list keeps
			// the order of readTableNames.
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
	protected abstract List<String> readTableNames();
}
