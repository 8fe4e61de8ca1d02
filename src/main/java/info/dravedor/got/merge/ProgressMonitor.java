/*
 * Receives a merge job's callbacks: its start, per-table progress messages, errors and its
 * completion.
 */
package info.dravedor.got.merge;

/**
 * 进度监听，由调用方传入；onWorked可能被多个线程同时调用
 */
public interface ProgressMonitor {

	void onStart();

	void onWorked(String tableId, String tableName, String message);

	void onException(Throwable e);

	void onComplete();
}
