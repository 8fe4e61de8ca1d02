package info.dravedor.got.database;

/**
 * 数据库配置
 */
public interface DatabaseConfig {

	/**
	 * @return true：读取数据库表时排除该表
	 */
	boolean ignoreReader(String tableName);
}
