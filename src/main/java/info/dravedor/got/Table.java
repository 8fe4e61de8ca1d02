/*
 * Describes a database table as an id, a name, an ordered list of TableField and a list of
 * TableIndex. It maps the name between a dotted form and a DB form that joins namespace segments
 * with "_" and puts "$" before the last one. Fields and indexes are only appended through the add
 * methods, and the getters hand out read-only views. Lookups scan linearly and return the first
 * match or null, and clone deep-copies the whole graph through serialization.
 */
package info.dravedor.got;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Table implements Serializable {

    private static final long serialVersionUID = 1L;
    
    public final static String IDGENERATOR_RECIDGENERATOR = "RecIdGenerator";

    public final static String IDGENERATOR_IDENTITY = "Identity";

    private String tableId;

    private String tableName;

    private List<TableField> tableFieldList = new ArrayList<>();

    private List<TableIndex> tableIndexList = new ArrayList<>();

    /**
     * Returns a read-only view, not a copy, so it reflects fields added later, and any attempt to
     * modify it throws UnsupportedOperationException.
     */
    public List<TableField> getTableFields() {
        return Collections.unmodifiableList(tableFieldList);
    }

    /**
     * Linear scan that returns the first field whose id equals the argument; a null id matches
     * nothing and yields null.
     */
    public TableField getTableFieldById(String tableFieldId) {
        for (TableField tableField: tableFieldList) {
            if (tableFieldId != null && tableFieldId.equals(tableField.getFieldId())) {
                return tableField;
            }
        }
        return null;
    }

    public TableField getTableFieldByName(String tableFieldName) {
        return getTableFieldByName(tableFieldName, true);
    }

    /**
     * Returns the first match in insertion order, so with duplicate names the earlier field wins;
     * a null name always returns null.
     */
    public TableField getTableFieldByName(String tableFieldName, boolean caseSensitive) {
        for (TableField tableField : tableFieldList) {
            if (tableFieldName != null) {
                if (caseSensitive) {
                    if (tableFieldName.equals(tableField.getFieldName())) {
                        return tableField;
                    }
                } else {
                    if (tableFieldName.equalsIgnoreCase(tableField.getFieldName())) {
                        return tableField;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取所有索引（包括主键索引）
     */
    public List<TableIndex> getTableIndexs() {
        return Collections.unmodifiableList(tableIndexList);
    }

    /**
     * 按id获取Index
     */
    public TableIndex getTableIndexById(String tableIndexId) {
        for (TableIndex tableIndex : tableIndexList) {
            if (tableIndexId != null && tableIndexId.equals(tableIndex.getIndexId())) {
                return tableIndex;
            }
        }
        return null;
    }

    /**
     * 按Name查找索引
     */
    public TableIndex getTableIndexByName(String tableIndexName) {
        for (TableIndex tableIndex : tableIndexList) {
            if (tableIndexName != null && tableIndexName.equals(tableIndex.getIndexName())) {
                return tableIndex;
            }
        }
        return null;
    }

    /**
     * Returns the first index flagged as primary key, or null when no index carries the flag.
     */
    public TableIndex getPrimaryIndex() {
        for (TableIndex tableIndex : tableIndexList) {
            if (tableIndex.isPrimarykey()) {
                return tableIndex;
            }
        }
        return null;
    }

    public void addTableField(TableField tableField) {
        tableFieldList.add(tableField);
    }

    public void addAllTableField(List<TableField> tableFieldList) {
        this.tableFieldList.addAll(tableFieldList);
    }

    public void addTableIndex(TableIndex tableIndex) {
        tableIndexList.add(tableIndex);
    }

    public void addAllTableIndex(List<TableIndex> tableIndexList) {
        this.tableIndexList.addAll(tableIndexList);
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns the field just before the given one in list order. indexOf gives 0 for the first
     * field and -1 for an absent one, and both yield null. With fields [a, b, c], passing c
     * returns b.
     */
    public TableField getFirstTableField(TableField tableField) {
        int index = tableFieldList.indexOf(tableField);
        return index > 0 ? tableFieldList.get(index - 1) : null;
    }

    /**
     * Deep copy through Java serialization, so the fields and indexes in the copy are new objects.
     * Any failure, such as a non-serializable member, surfaces as a RuntimeException whose message
     * embeds this table's toString.
     */
    @Override
    public Table clone() {
        try {
            //将对象写到流里
            ByteArrayOutputStream bros = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bros);
            oos.writeObject(this);
            //从流里读回来
            ByteArrayInputStream bais = new ByteArrayInputStream(bros.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (Table) ois.readObject();
        } catch (Exception e) {
            throw new RuntimeException(String.format("克隆Table失败：%s", this));
        }
    }

    /**
     * 从tableId和tableName获得表在DB中的名字
     */
    public String getDBTableName() {
        // Converts only when tableId is non-blank and the name contains a dot. Everything before
        // the last dot has its dots replaced by underscores, then "$" and the last segment follow,
        // so "crm.sales.Order" becomes "crm_sales$Order". Otherwise the name is returned
        // unchanged. tableName must be non-null when tableId is non-blank.
        String tableName = getTableName();
        if (StringUtils.isNotBlank(tableId) && tableName.contains(".")) {
            String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
            String simpleEntityName = tableName.substring(tableName.lastIndexOf(".") + 1);
            String dbTableName = solutionName.replace(".", "_") + "$" + simpleEntityName;
            return dbTableName;
        } else {
            return tableName;
        }
    }

    /**
     * 从DB逻辑表名获取对应的值
     */
    public String getGOTTableName() {
        // Splits at the first "$" and turns underscores in the prefix into dots, so
        // "crm_sales$Order" becomes "crm.sales.Order". It does not look at tableId. Underscores
        // that were in the original segments also become dots: "my_app.Order" maps to
        // "my_app$Order" and back to "my.app.Order".
        String tableName = getTableName();
        if (tableName.contains("$")) {
            String solutionName = tableName.substring(0, tableName.indexOf("$")).replace("_", ".");
            String simpleEntityName = tableName.substring(tableName.indexOf("$") + 1);
            String entityName = solutionName + "." + simpleEntityName;
            return entityName;
        } else {
            return tableName;
        }
    }

    @Override
    public String toString() {
        return "Table [tableId=" + tableId + ", tableName=" + tableName + ", tableFieldList="
                + tableFieldList + ", tableIndexList=" + tableIndexList + "]";
    }
}
