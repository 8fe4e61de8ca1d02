/*
 * Declares the statement runner used against a database, and inherits begin, commit and rollback
 * from JDBCTransaction. Statements take positional Object[] parameters or named Map parameters,
 * and may hand the prepared statement to a Spring callback. Queries return whatever the given
 * ResultSetExtractor builds from the result set.
 */
package info.dravedor.got.jdbc;

import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * SQL执行接口
 */
public interface JDBCExecuter extends JDBCTransaction {

	void execute(String sql);

	void execute(String sql, Object[] params);

	<T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action);

	void execute(String sql, Map<String, Object> params);

	<T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action);

	<T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException;

	<T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException;

	<T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException;

	/** 当前连接的catalog（数据库名） */
	String getCatalog();

	void close();
}
