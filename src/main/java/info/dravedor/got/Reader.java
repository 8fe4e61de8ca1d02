/*
 * Lets callers check whether a table, column, array item or index exists, and read table
 * definitions, whichever side they come from.
 */
package info.dravedor.got;

import java.util.Collection;

/**
 * 表结构读取接口，数据字典和数据库共用
 */
public interface Reader {

	boolean exitTable(String tableName);

	boolean exitColumn(TableField column);

	boolean exitColumn(TableField.ArrayItem arrayItem);

	boolean exitIndex(TableIndex index);

	Collection<Table> readerTables();

	Table readerTable(String tableName);
}
