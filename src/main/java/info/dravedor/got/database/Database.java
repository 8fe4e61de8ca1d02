package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Reader;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;
import info.dravedor.got.jdbc.JDBCTransaction;

import java.util.List;

/**
 * 数据库接口
 */
public interface Database extends Reader, JDBCExecuter, JDBCTransaction  {
	
	/**
	 * 获取数据库类型
	 * @return 数据库类型
	 */
	DatabaseType getDatabaseType();
	
	// ==================================================================
	//            判断
	// ==================================================================
	/**
	 * 数据库存在
	 * @param databaseName 数据库名
	 * @return true存在
	 */
	boolean exitDatabase(String databaseName);
	
	/**
	 * 读取数据库所有表名
	 * @return 数据库所有表名<String>集合
	 */
	List<String> readTables();
	
	/**
	 * 判断表字段是否存在
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	boolean exitColumn(String tableName, String columnName);
	
	/**
	 * 判断表索引是否存在
	 * @param tableName
	 * @param indexName
	 * @return
	 */
	boolean exitIndex(String tableName, String indexName);
	
	// ==================================================================
	//            新增
	// ==================================================================
	/**
	 * 获取当前数据库名
	 * @return 数据库名
	 */
	String getDatabaseName();

	void createDatabase(String databaseName);
	/**
	 * 新增数据库表
	 * @param table 表
	 */
	void createTable(Table table);
	/**
	 * 新增表字段（外键字段）
	 * @param foreignField
	 * @param primaryField
	 */
	void createColumn(TableField foreignField, TableField primaryField);
	/**
	 * 新增数据库表数组字段对应数组字段的外键字段
	 * @param foreignArrayItem 数组字段中项定义
	 * @param primaryField 主键字段
	 */
	void createColumn(TableField.ArrayItem foreignArrayItem, TableField primaryField);
	/**
	 * 新增数据库表数组字段对应数组字段的外键字段
	 * @param foreignArrayItem 外键字段中项定义
	 * @param primaryArrayItem 主键字段中项定义
	 */
	void createColumn(TableField.ArrayItem foreignArrayItem, TableField.ArrayItem primaryArrayItem);
	/**
	 * 新增数据库表索引
	 * @param index 数据库索引
	 */
	void createIndex(TableIndex index);
	
	// ==================================================================
	//            删除
	// ==================================================================
	/**
	 * 删除表
	 * @param table 表名
	 */
	void dropTable(String table);
	/**
	 * 删除表字段列信息
	 * @param column 列信息
	 */
	void dropColumn(TableField column);
	/**
	 * 删除数组字段项对应的表字段列信息
	 * @param arrayItem 数组字段项
	 */
	void dropColumn(TableField.ArrayItem arrayItem);
	
	void dropColumn(String tableName, String fieldName);
	/**
	 * 删除数据库表索引
	 * @param index 数据库索引
	 */
	void dropIndex(TableIndex index);
	/**
	 * 删除数据库表索引 字符串表达式
	 * @param tableName
	 * @param indexName
	 */
	void dropIndex(String tableName, String indexName);
	
	// ==================================================================
	//            更改
	// ==================================================================
	
	/**
	 * 表名：名称修改
	 * @param table 表名
	 * @param newName 修改后名称
	 */
	void renameTable(String table, String newName);
	
	/**
	 * 字段：名称修改
	 * @param column 字段信息
	 * @param oldName 原字段名称
	 */
	void renameColumn(TableField column, String oldName);
	void renameColumn(TableField.ArrayItem arrayItem, String tableName, String oldName);
	
	/**
	 * 字段：类型修改
	 * @param column 字段信息
	 */
	void changeColumn(TableField column);
	void changeColumn(TableField.ArrayItem arrayItem);
	
	void synchronizeTable(Table table);
	
	void synchronizeColumnOrder(Table table);
	
	
	/**
	 * 获取表字段最大长度
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @return -1：失败，大于0：最大字符长度
	 */
	int maximumLength(String tableName, String fieldName);
	/**
	 * 获取表字段最大精度
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @return -1：失败，大于0：最大精度
	 */
	int maximumScale(String tableName, String fieldName);
	
	/**
	 * 获取表字段列值 是否唯一
	 * @param tableName 表名
	 * @param columnNames 字段名集合
	 * @return
	 */
	boolean isUniqueColumn(String tableName, String[] columnNames);
	
	/**
	 * 获取表行数
	 * @param tableName 表名
	 * @return 行数
	 */
	int getRowCount(String tableName);
	
	/**
	 * 获取字段值为null行数
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @return 行数
	 */
	int queryColumnDataNullCount(String tableName, String fieldName);
	
	GOTDataType getGOTDataType(String dataType);
	
	String getColumnDataType(TableField column, TableField.ArrayItem arrayItem);
	
	@Override
	void close();
	
	/** 获取数据库配置对象 */
	DatabaseConfig getDatabaseConfig();
	
	/**
	 * 获取数据库索引名称
	 * @param tableId 获取索引所在表ID
	 * @param tableName 获取索引所在表
	 * @param indexId 索引ID
	 * @param indexName 索引名称
	 */
	default String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
		// Only indexName is used here; the ids and table name are there for implementations that
		// override this. A dotted name maps like a table name, e.g. "sales.IdxNo" gives
		// "sales$IdxNo". Names without a dot are returned unchanged.
		if(indexName.contains(".")) {
			String namespace = indexName.substring(0, indexName.lastIndexOf("."));
			return namespace.replace(".", "_") + "$" + indexName.substring(indexName.lastIndexOf(".") + 1);
		} else {
			return indexName;
		}
	}
	
	/**
	 * 是否区分大小写
	 * @return true:区分 false:不区分 默认：true
	 */
	default boolean isIdentifierCS() {
		// Implementations that do not override this are treated as case-sensitive.
		return true;
	}
}
