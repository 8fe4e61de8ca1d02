/*
 * Implements JDBCExecuter over one DataSource. A JdbcTemplate runs positional statements, a
 * NamedParameterJdbcTemplate wrapping that same template runs named ones, and a
 * DataSourceTransactionManager built on the same source provides transactions. Because all three
 * share the DataSource, statements that a thread runs after beginTransaction join that thread's
 * transaction until it commits or rolls back. The status is kept per thread, so begin and its
 * commit or rollback must run on the same thread.
 */
package info.dravedor.got.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 基于Spring JdbcTemplate的执行器。事务把一个连接绑定到调用线程，
 * 该线程在事务内执行的所有语句都使用这个连接。
 */
public class JDBCExecuterImpl implements JDBCExecuter {

	private final DataSource dataSource;

	private final JdbcTemplate jdbcTemplate;

	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	private final DataSourceTransactionManager transactionManager;

	/**
	 * Status of the transaction the current thread began. It is empty when the thread has none,
	 * which is how rollbackTransaction knows to do nothing.
	 */
	private final ThreadLocal<TransactionStatus> transactionStatus = new ThreadLocal<>();

	public JDBCExecuterImpl(DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
		this.transactionManager = new DataSourceTransactionManager(dataSource);
	}

	@Override
	public void beginTransaction() {
		// Uses the default definition, whose propagation is REQUIRED. Calling begin again on the
		// same thread overwrites the stored status.
		transactionStatus.set(transactionManager.getTransaction(new DefaultTransactionDefinition()));
	}

	@Override
	public void commitTransaction() {
		TransactionStatus status = transactionStatus.get();
		// The status is cleared before committing, so the thread holds no stale status even if the
		// commit throws.
		transactionStatus.remove();
		transactionManager.commit(status);
	}

	/**
	 * 没有进行中的事务时不做任何事
	 */
	@Override
	public void rollbackTransaction() {
		TransactionStatus status = transactionStatus.get();
		if (status != null) {
			transactionStatus.remove();
			transactionManager.rollback(status);
		}
	}

	@Override
	public void execute(String sql) {
		jdbcTemplate.execute(sql);
	}

	@Override
	public void execute(String sql, Object[] params) {
		// Positional parameters go through update, so the statement is prepared, each array
		// element is bound in order, and the affected-row count is discarded.
		jdbcTemplate.update(sql, params);
	}

	@Override
	public <T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action) {
		return jdbcTemplate.execute(sql, (PreparedStatementCallback<T>) ps -> {
			// JdbcTemplate.execute with a callback binds no parameters itself, so they are bound
			// here before the caller's callback sees the statement.
			new ArgumentPreparedStatementSetter(params).setValues(ps);
			return action.doInPreparedStatement(ps);
		});
	}

	@Override
	public void execute(String sql, Map<String, Object> params) {
		namedParameterJdbcTemplate.update(sql, params);
	}

	@Override
	public <T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action) {
		return namedParameterJdbcTemplate.execute(sql, params, action);
	}

	@Override
	public <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException {
		return jdbcTemplate.query(sql, rse);
	}

	@Override
	public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException {
		// JdbcTemplate takes the arguments after the extractor, hence the swapped order.
		return jdbcTemplate.query(sql, rse, args);
	}

	@Override
	public <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException {
		return namedParameterJdbcTemplate.query(sql, paramMap, rse);
	}

	@Override
	public String getCatalog() {
		// Borrows a connection only to read its catalog. Inside a transaction, this is the
		// connection bound to the thread.
		return jdbcTemplate.execute((ConnectionCallback<String>) connection -> connection.getCatalog());
	}

	/**
	 * 关闭连接池；调用方传入的连接（SingleConnectionDataSource）不关闭
	 */
	@Override
	public void close() {
		// Only a data source that implements Closeable, such as a pool, is closed. Any other
		// source is left open.
		if (dataSource instanceof Closeable) {
			try {
				((Closeable) dataSource).close();
			} catch (IOException e) {
				throw new RuntimeException("关闭数据源失败", e);
			}
		}
	}
}
