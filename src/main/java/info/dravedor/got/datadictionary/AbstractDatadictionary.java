/*
 * Builds Table, TableField and TableIndex objects from XML data dictionary elements, and answers
 * whether a table, column, array item or index exists. Subclasses supply the element lookups.
 * Everything here walks those elements with XPath relative to the table root, which holds
 * TableFields/TableField and TableIndexes/TableIndex children. parseTable drives parseField and
 * parseIndex for each child. Both of these climb two parents from their element to reach the table
 * root, so they expect elements from that layout. The reader methods return null rather than throw
 * when a name is not found.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 辅助类，用于生成数据结构
 * 
 *
 */
public abstract class AbstractDatadictionary implements Datadictionary {

	protected static Logger log = Logger.getLogger(AbstractDatadictionary.class);
	
	@Override
	public final boolean exitTable(String tableName) {
		return (getTableElement(tableName)!=null);
	}
	
	/**
	 * A Component column exists only if every one of its array items exists, so a Component with
	 * no array items counts as existing. Any other type is matched by field name inside its
	 * table's TableFields.
	 */
	@Override
	public boolean exitColumn(TableField column){
		if(column.getDataType() == GOTDataType.Component){
			List<ArrayItem> arrayItems = column.getArrayItems();
			for(ArrayItem arrayItem:arrayItems){
				if(!exitColumn(arrayItem)){
					return false;
				}
			}
			return true;
		}else{
			if(exitTable(column.getTableName())){
				Element tableElement = this.getTableElement(column.getTableName());
				Element e = (Element)tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", column.getFieldName()));
				return e!=null;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Three levels must match: the owning field must exist with type attribute Component, its
	 * DataType must resolve, and that DataType must list an item with this name.
	 */
	@Override
	public boolean exitColumn(ArrayItem arrayItem){
		String tableName = arrayItem.getTableField().getTableName();
		if(exitTable(tableName)){
			Element tableElement = this.getTableElement(tableName);
			Element fieldElement = (Element)tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", arrayItem.getTableField().getFieldName()));
			if(fieldElement!=null && ("Component".equals(fieldElement.attributeValue("type")))){
				// The DataType is tried by the name held in the Extends property first, then by
				// that property's refentityid attribute, so either link is enough.
				Element componentElement = this.getDataTypeElement(GOTPropertyUtils.getPropertyValue(fieldElement, "Extends"));
				if(componentElement==null){
					componentElement = getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(fieldElement, "Extends", "refentityid"));
				}
				Element arrayItemElement = componentElement==null ? null : (Element)componentElement.selectSingleNode(String.format("./DataTypeArray/DataTypeArrayItem[@name='%s']", arrayItem.getItemName()));
				return arrayItemElement!=null;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	@Override
	public boolean exitIndex(TableIndex index){
		String tableName = index.getTableName();
		String indexName = index.getIndexName();
		if(exitTable(tableName)){
			Element tableElement = this.getTableElement(tableName);
			Element e = (Element)tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", indexName));
			return e!=null;
		}else{
			return false;
		}
	}
	
	/**
	 * Parses on a parallel stream, so parseTable and the subclass lookups it calls can run on
	 * several threads at once. When getTableElements returns a list, the collected result keeps
	 * the list's order.
	 */
	@Override
	public final Collection<Table> readerTables() {
		Collection<Table> tables;
		
		long startTimeMillis = System.currentTimeMillis();
		
		Collection<Element> tableElements = this.getTableElements();
		tables = tableElements.parallelStream().map(this::parseTable).collect(Collectors.toList());
		
		log.debug(String.format("reader datadictionary tables %s ms", System.currentTimeMillis()-startTimeMillis));
		
		return tables;
	}
	
	/**
	 * Returns null for an unknown table; the element is fetched twice, once inside exitTable and
	 * once here.
	 */
	@Override
	public final Table readerTable(String tableName) {
		Table table = null;
		if(exitTable(tableName)){
			Element tableElement = getTableElement(tableName);
			table = parseTable(tableElement);
		}
		return table;
	}
	
	/**
	 * Null when either the table or the field is unknown; this matches by name only and does not
	 * check Component array items.
	 */
	@Override
	public final TableField readerColumn(String tableName,String fieldName){
		log.debug(String.format("Reader Column:%s %s", tableName,fieldName));
		TableField field = null;
		Element tableElement = this.getTableElement(tableName);
		Element e = tableElement==null ? null : (Element)tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", fieldName));
		if(e!=null){
			field = parseField(e);
		}
		return field;
	}
	@Override
	public final TableIndex readerIndex(String tableName,String indexName){
		log.debug(String.format("Reader Index:%s %s", tableName,indexName));
		TableIndex index = null;
		Element tableElement = this.getTableElement(tableName);
		Element e = tableElement==null ? null : (Element)tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", indexName));
		if(e!=null){
			index = parseIndex(e);
		}
		return index;
	}

	/**
	 * Fields are parsed before indexes, each in document order. The first element that fails stops
	 * the whole table and is rethrown as an ERPException that names the table and the failing
	 * field or index and keeps the cause.
	 */
	@Override
	public Table parseTable(Element tableElement) {
		Table table = new Table();
		table.setTableId(tableElement.attributeValue("id"));
		String tableName = tableElement.attributeValue("name");
		table.setTableName(tableName);
		
		//Field
		List<Element> fieldElements = tableElement.selectNodes("./TableFields/TableField");
		for(Element fieldElement:fieldElements){
			try {
				table.addTableField(parseField(fieldElement));
			}catch(Exception e) {
				throw new ERPException(ERPExceptionType.ERROR,String.format("解析%s表%s字段错误",table.getGOTTableName(),fieldElement.attributeValue("name")),e);
			}
		}
		//Index
		List<Element> indexElements = tableElement.selectNodes("./TableIndexes/TableIndex");
		for(Element indexElement:indexElements){
			try {
				table.addTableIndex(parseIndex(indexElement));
			}catch(Exception e) {
				throw new ERPException(ERPExceptionType.ERROR,String.format("解析%s表%s索引错误",table.getGOTTableName(),indexElement.attributeValue("name")),e);
			}
		}
		return table;
	}

	@Override
	public TableField parseField(Element fieldElement) {
		// TableField sits under TableFields under the table root, so two getParent calls reach the
		// table that supplies the id and name.
		Element tableElement = fieldElement.getParent().getParent();
		TableField field = new TableField();
		field.setTableId(tableElement.attributeValue("id"));
		String tableName = tableElement.attributeValue("name");
		field.setTableName(tableName);
		field.setFieldId(fieldElement.attributeValue("id"));
		field.setFieldName(fieldElement.attributeValue("name"));
		// valueOf needs the type attribute to equal a GOTDataType constant exactly; any other
		// value, or a missing attribute, throws and is reported by parseTable.
		field.setDataType(GOTDataType.valueOf(fieldElement.attributeValue("type")));
		// Only Date, Time and DateTime read NotNull: allowNull becomes true exactly when its text
		// is "false", and stays false when it is blank or any other value. Every other type gets
		// false.
		if(GOTDataType.Date==field.getDataType() || GOTDataType.Time==field.getDataType() || GOTDataType.DateTime==field.getDataType()){
			String notNullText = GOTPropertyUtils.getPropertyValue(fieldElement, "NotNull");
			field.setAllowNull("false".equals(notNullText));
		}else{
			field.setAllowNull(false);
		}
		
		field.setDefaultValue(field.getDataType().getDefalutValue());

		//Array Item
		if(field.getDataType() == GOTDataType.Component){
			// Resolved only by the refentityid on Extends, not by name as in exitColumn; if
			// nothing is found, the field keeps no array items and only a warning is logged.
			Element componentElement = this.getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(fieldElement, "Extends", "refentityid"));
			if(componentElement!=null){
				List<Element> arrayItemElements = componentElement.selectNodes("./DataTypeArray/DataTypeArrayItem");
				for(Element arrayItemElement:arrayItemElements){
					ArrayItem arrayItem = field.new ArrayItem();
					
					arrayItem.setItemId(arrayItemElement.attributeValue("id"));
					arrayItem.setItemName(arrayItemElement.attributeValue("name"));
					// Every array item is typed String. Its length is the StringSize of the
					// DataType named by RefDataType, or -1 when that DataType is missing; a blank
					// or non-numeric StringSize makes parseInt throw.
					arrayItem.setDataType(GOTDataType.String);
					//有可能AOT中ArrayItem未关联 
					arrayItem.setDefaultValue(arrayItem.getDataType().getDefalutValue());
					Element refDataType = this.getDataTypeElement(GOTPropertyUtils.getPropertyValue(arrayItemElement, "RefDataType"));
					if(refDataType!=null){
						arrayItem.setMax_length(Integer.parseInt(GOTPropertyUtils.getPropertyValue(refDataType, "StringSize")));
					}else{
						log.warn(String.format("DataType【%s】维度项关联DataType【%s】不存在",componentElement.attributeValue("name"),GOTPropertyUtils.getPropertyValue(arrayItemElement, "RefDataType")));
						arrayItem.setMax_length(-1);
					}
					field.addArrayItem(arrayItem);
				}
			}else{
				log.warn(String.format("【%s】表【%s】字段继承的DataType【%s】未找到", tableElement.attributeValue("name") ,fieldElement.attributeValue("name"), GOTPropertyUtils.getPropertyValue(fieldElement, "Extends")));
			}
		}else if(field.getDataType() == GOTDataType.String){
			// A resolvable Extends link takes precedence, and -1 marks a link that cannot be
			// resolved. Without Extends the field needs its own StringSize, so "50" gives max
			// length 50 and a blank value throws.
			String extendsValue = GOTPropertyUtils.getPropertyValue(fieldElement, "Extends");
			if(StringUtils.isNotBlank(extendsValue)){
				Element stringE = this.getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(fieldElement, "Extends", "refentityid"));
				if(stringE!=null){
					field.setMax_length(Integer.parseInt(GOTPropertyUtils.getPropertyValue(stringE, "StringSize")));
				}else{
					log.warn(String.format("【%s】表【%s】字段继承的DataType【%s】未找到", tableElement.attributeValue("name") ,fieldElement.attributeValue("name"), GOTPropertyUtils.getPropertyValue(fieldElement, "Extends")));
					field.setMax_length(-1);
				}
			}else{
				String stringSize = GOTPropertyUtils.getPropertyValue(fieldElement, "StringSize");
				if(StringUtils.isBlank(stringSize)){
					throw new ERPException("StringSize属性为空1");
				}else{
					field.setMax_length(Integer.parseInt(stringSize));
				}
			}
		}else if(field.getDataType() == GOTDataType.Decimal){
			// The String rules applied to scale: NumOfDecimals comes from the linked DataType, is
			// -1 when that DataType cannot be found, or is the field's own value, which must not
			// be blank.
			String extendsValue = GOTPropertyUtils.getPropertyValue(fieldElement, "Extends");
			if(StringUtils.isNotBlank(extendsValue)){
				Element realE = this.getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(fieldElement, "Extends", "refentityid"));
				if(realE!=null){
					field.setScale(Integer.parseInt(GOTPropertyUtils.getPropertyValue(realE, "NumOfDecimals")));
				}else{
					log.warn(String.format("【%s】表【%s】字段继承的DataType【%s】未找到", tableElement.attributeValue("name") ,fieldElement.attributeValue("name"), GOTPropertyUtils.getPropertyValue(fieldElement, "Extends")));
					field.setScale(-1);
				}
			}else{
				String numOfDecimal = GOTPropertyUtils.getPropertyValue(fieldElement, "NumOfDecimals");
				if(StringUtils.isBlank(numOfDecimal)){
					throw new ERPException("NumOfDecimals属性为空");
				}else{
					field.setScale(Integer.parseInt(numOfDecimal));
				}
			}
		}

		//get Primary Key
		Element indexElement = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']","RecIdx"));
		// A field is flagged auto-increment when a RecIdx item points at its id through the
		// innerid of its Field property. With no RecIdx index the list is empty and no field is
		// flagged; a two-field RecIdx flags both fields.
		List<Element> indexItems = indexElement==null ? Collections.<Element>emptyList() : indexElement.selectNodes("./TableIndexItem");
		for(Element indexItem:indexItems){
			if(field.getFieldId().equals(GOTPropertyUtils.getProperty(indexItem, "Field").attributeValue("innerid"))){
				field.setAutoIncrement(true);
				break;
			}
		}

		return field;
	}

	/**
	 * Unique is true only when the Unique property reads "true", ignoring case; a missing property
	 * gives false. Only the index named RecIdx becomes the primary key.
	 */
	@Override
	public TableIndex parseIndex(Element indexElement) {
		Element tableElement = indexElement.getParent().getParent();
		TableIndex index = new TableIndex();
		index.setTableId(tableElement.attributeValue("id"));
		String tableName = tableElement.attributeValue("name");
		index.setTableName(tableName);
		index.setIndexId(indexElement.attributeValue("id"));
		index.setIndexName(indexElement.attributeValue("name"));
		index.setUnique(Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(indexElement, "Unique")));
		if("RecIdx".equals(index.getIndexName())){
			index.setPrimarykey(true);
		}else{
			index.setPrimarykey(false);
		}
		List<Element> indexFieldElements = indexElement.selectNodes("./TableIndexItem");
		for(Element indexFieldElement:indexFieldElements){
			// Index items reference fields by id through the innerid of their Field property, not
			// by name. An item whose field is missing is logged and left out of the index.
			Element fieldElement = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@id='%s']",GOTPropertyUtils.getProperty(indexFieldElement, "Field").attributeValue("innerid")));
			if(fieldElement==null){
				log.error(String.format("表【%s】索引项【%s %s】关联字段不存在",tableElement.attributeValue("name"),indexElement.attributeValue("name"),indexFieldElement.attributeValue("name")));
				continue;
			}
			String field = fieldElement.attributeValue("name");
			// An item that names an array item becomes a column named field_item, so field Qty
			// with item A1 yields Qty_A1, and that column is mapped back to its item. Otherwise
			// the plain field name is added.
			String arrayItem = GOTPropertyUtils.getPropertyValue(indexFieldElement, "ArrayItem");
			if(StringUtils.isNotBlank(arrayItem)){
				String indexColumn = String.format("%s_%s", field,arrayItem);
				index.addIndexField(indexColumn);
				index.setArrayItem(indexColumn, arrayItem);
			}else{
				index.addIndexField(field);
			}
		}
		return index;
	}

}
