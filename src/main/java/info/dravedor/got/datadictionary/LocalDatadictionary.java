/*
 * Supplies the abstract dictionary's element lookups from XML files on disk, one file per entity.
 * Files are registered in a per-type map keyed by base file name, so Orders.xml becomes Orders.
 * They come either from a directory with enums, datatypes and tables subdirectories or from
 * ready-made maps. Name lookups parse a file on first use and cache its root element.
 * getTableElements and getDataTypeElementById read the files again on every call.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 本地文件方式（XML文件）读取数据字典
 * 
 *
 */
public class LocalDatadictionary extends AbstractDatadictionary {
	
	/**
	 * Keyed by entity type, then by entity name; a later file with the same name replaces the
	 * earlier one.
	 */
	protected Map<EntityType,Map<String,File>> datadictionaryFiles = new HashMap<>();
	
	/**
	 * Parsed root elements by name, filled lazily and shared with every caller. A miss is checked
	 * and filled in two steps, so threads from the parallel parse may both read the same file, and
	 * the later put wins.
	 */
	private Map<String, Element> tableCache = new ConcurrentHashMap<>();
	private Map<String, Element> datatypeCache = new ConcurrentHashMap<>();
	private Map<String, Element> enumCache = new ConcurrentHashMap<>();

	/**
	 * Creates the inner maps for Enum, DataType and Table. The add methods and lookups call get on
	 * this map directly, without creating inner maps.
	 */
	public LocalDatadictionary() {
		datadictionaryFiles = new HashMap<>();
		datadictionaryFiles.put(EntityType.Enum, new HashMap<>());
		datadictionaryFiles.put(EntityType.DataType, new HashMap<>());
		datadictionaryFiles.put(EntityType.Table, new HashMap<>());
		
	}
	
	public LocalDatadictionary(File datadictionaryPath){
		this();
		
		addDatadictionary(datadictionaryPath);
	}
	
	/**
	 * Copies each of the three types' entries into this instance's own maps; null or empty inner
	 * maps are skipped, and other entity types are ignored.
	 */
	public LocalDatadictionary(Map<EntityType,Map<String,File>> datadictionaryFiles){
		this();
		
		if(datadictionaryFiles.containsKey(EntityType.Enum)) {
			Map<String,File> enumFiles = datadictionaryFiles.get(EntityType.Enum);
			if(enumFiles!=null && !enumFiles.isEmpty()) {
				this.datadictionaryFiles.get(EntityType.Enum).putAll(enumFiles);
			}
		}
		
		if(datadictionaryFiles.containsKey(EntityType.DataType)) {
			Map<String,File> datatypeFiles = datadictionaryFiles.get(EntityType.DataType);
			if(datatypeFiles!=null && !datatypeFiles.isEmpty()) {
				this.datadictionaryFiles.get(EntityType.DataType).putAll(datatypeFiles);
			
			}
		}
		
		if(datadictionaryFiles.containsKey(EntityType.Table)) {
			Map<String,File> tableFiles = datadictionaryFiles.get(EntityType.Table);
			if(tableFiles!=null && !tableFiles.isEmpty()) {
				this.datadictionaryFiles.get(EntityType.Table).putAll(tableFiles);
			}
		}
		
	}
	
	public void addEntityFiles(EntityType entityType,Map<String,File> entityFiles) {
		if(entityFiles!=null) {
			datadictionaryFiles.get(entityType).putAll(entityFiles);
		}
	}
	
	public void addEntityFile(EntityType entityType,File entityFile) {
		datadictionaryFiles.get(entityType).put(FilenameUtils.getBaseName(entityFile.getName()), entityFile);
	}
	
	/**
	 * All three subdirectories are checked before any file is registered, so a missing one throws
	 * IllegalArgumentException and leaves the maps unchanged.
	 */
	public void addDatadictionary(File datadictionaryPath) {
		
		Objects.requireNonNull(datadictionaryPath, "数据字典目录对象不允许为空");
		
		String[] suffixs = {"xml"};
		
		File enumsDir = new File(datadictionaryPath,"enums");
		if(!enumsDir.exists() || !enumsDir.isDirectory()) {
			throw new IllegalArgumentException(String.format("无效的数据字典，enums目录不存在：%s",enumsDir.getAbsolutePath()));
		}
		
		File dataTypesDir = new File(datadictionaryPath,"datatypes");
		if(!dataTypesDir.exists() || !dataTypesDir.isDirectory()) {
			throw new IllegalArgumentException(String.format("无效的数据字典，datatypes目录不存在：%s",dataTypesDir.getAbsolutePath()));
		}
		
		File tablesDir = new File(datadictionaryPath,"tables");
		if(!tablesDir.exists() || !tablesDir.isDirectory()) {
			throw new IllegalArgumentException(String.format("无效的数据字典，tables目录不存在：%s",tablesDir.getAbsolutePath()));
		}
				
		FileUtils.listFiles(enumsDir, suffixs, false).forEach(f->{
			String entityName = FilenameUtils.getBaseName(f.getName());
			datadictionaryFiles.get(EntityType.Enum).put(entityName, f);
		});
		
		FileUtils.listFiles(dataTypesDir, suffixs, false).forEach(f->{
			String entityName = FilenameUtils.getBaseName(f.getName());
			datadictionaryFiles.get(EntityType.DataType).put(entityName, f);
		});
		
		FileUtils.listFiles(tablesDir, suffixs, false).forEach(f->{
			String entityName = FilenameUtils.getBaseName(f.getName());
			datadictionaryFiles.get(EntityType.Table).put(entityName, f);
		});
		
	}
	
	/**
	 * Returns null, and caches nothing, when no file is registered under the name or the file no
	 * longer exists. Read or parse errors are wrapped in a RuntimeException naming the table.
	 */
	@Override
	public Element getTableElement(String tableName) {
		Element tableElement = null;
		try{
			tableElement = this.tableCache.get(tableName);
			if(tableElement==null){
				File entityXml = this.datadictionaryFiles.get(EntityType.Table).get(tableName);
				if(entityXml!=null && entityXml.exists()){
					Document document = FileUtils.readFileToDocument(entityXml);
					tableElement = document.getRootElement();
					this.tableCache.put(tableName, tableElement);
				}
			}
			return tableElement;
			
		}catch(Exception e){
			throw new RuntimeException(String.format("加载Table【%s】失败",tableName),e);
		}
		
	}

	/**
	 * Neither uses nor fills the cache. Sorting by file name gives a stable order, and the first
	 * unreadable file aborts the whole list.
	 */
	@Override
	public Collection<Element> getTableElements() {
		List<Element> tableElements = new ArrayList<>();
		List<File> tableFiles = new ArrayList<>(this.datadictionaryFiles.get(EntityType.Table).values());
		Collections.sort(tableFiles, new Comparator<File>(){
			@Override
			public int compare(File o1, File o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		
		for(File tableFile:tableFiles){
			try{
				Document document = FileUtils.readFileToDocument(tableFile);
				Element tableElement = document.getRootElement();
				tableElements.add(tableElement);
			}catch(Exception e){
				throw new RuntimeException(String.format("加载Table【%s】失败",tableFile.getName()),e);
			}
		}
		return tableElements;
	}

	@Override
	public Element getDataTypeElement(String dataTypeName) {
		Element dataTypeElement = null;
		try{
			dataTypeElement = datatypeCache.get(dataTypeName);
			if(dataTypeElement==null){
				File entityXml = this.datadictionaryFiles.get(EntityType.DataType).get(dataTypeName);
				if(entityXml!=null && entityXml.exists()){
					dataTypeElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					datatypeCache.put(dataTypeName, dataTypeElement);
				}
			}
			return dataTypeElement;
		}catch(Exception e){
			throw new RuntimeException(String.format("加载DataType【%s】失败",dataTypeName),e);
		}
		
	}
	
	/**
	 * An uncached linear search: parses DataType files in the map's iteration order until a root
	 * id equals dataTypeId, or returns null. Failures here are not wrapped.
	 */
	@Override
	public Element getDataTypeElementById(String dataTypeId){
		for(Iterator<File> iterator = this.datadictionaryFiles.get(EntityType.DataType).values().iterator();iterator.hasNext();){
			File entityXml = iterator.next();
			Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
			if(entityElement.attributeValue("id").equals(dataTypeId)){
				return entityElement;
			}
		}
		return null;
	}

	/**
	 * Uses the same load-once-and-cache pattern as getTableElement, for enum files.
	 */
	@Override
	public Element getEnumElement(String enumName) {
		Element enumElement = null;
		try{
			enumElement = enumCache.get(enumName);
			if(enumElement==null){
				File entityXml = this.datadictionaryFiles.get(EntityType.Enum).get(enumName);
				if(entityXml!=null && entityXml.exists()){
					enumElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					enumCache.put(enumName, enumElement);
				}
			}
			return enumElement;
		}catch(Exception e){
			throw new RuntimeException(String.format("加载Enum【%s】失败",enumName),e);
		}
	}

	

}
