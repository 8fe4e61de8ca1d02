/*
 * Declares the data dictionary reader. Beyond the Reader it extends, it looks up one column or
 * index by table, turns dom4j table, field and index elements into Table, TableField and
 * TableIndex objects, and finds table, data type and enum elements by name or id.
 */
package info.dravedor.got.datadictionary;

import info.dravedor.got.Reader;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.Collection;

import org.dom4j.Element;

/**
 * 数据字典接口
 */
public interface Datadictionary extends Reader {

	TableField readerColumn(String tableName, String fieldName);

	TableIndex readerIndex(String tableName, String indexName);

	Table parseTable(Element tableElement);

	TableField parseField(Element fieldElement);

	TableIndex parseIndex(Element indexElement);

	Element getTableElement(String tableName);

	Collection<Element> getTableElements();

	Element getDataTypeElement(String dataTypeName);

	Element getDataTypeElementById(String dataTypeId);

	Element getEnumElement(String enumName);
}
