/*
 * Declares begin, commit and rollback for a transaction scoped to the calling thread.
 */
package info.dravedor.got.jdbc;

/**
 * 事务：绑定到调用线程
 */
public interface JDBCTransaction {

	void beginTransaction();

	void commitTransaction();

	void rollbackTransaction();
}
