/*
 * Describes one index of a table: its id and name, the owning table's id and name, its unique,
 * primary-key and cluster flags, the ordered names of its columns, and a map from an index column
 * to an array item name. Column names are stored as given and converted both ways on read, with
 * the same "_" and "$" scheme used by Table and TableField. clone deep-copies through
 * serialization.
 */
package info.dravedor.got;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class TableIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableId;

    private String tableName;

    private String indexId;

    private String indexName;

    private boolean unique;

    private boolean primarykey;

    private boolean cluster;

    /**
     * Column names in insertion order, with duplicates kept; the getters below return them in this
     * order.
     */
    private List<String> indexFields = new ArrayList<>();

    /**
     * One array item per index column. A second setArrayItem for the same column replaces the
     * first, and getArrayItem returns null for an unmapped column.
     */
    private Map<String, String> arrayItems = new HashMap<>();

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

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String tableIndexId) {
        this.indexId = tableIndexId;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * Converts only when indexId is non-blank and the name contains a dot: "crm.sales.idx_order"
     * becomes "crm_sales$idx_order". Otherwise the name is returned as is.
     */
    public String getDBIndexName() {
        String indexName = getIndexName();
        if (StringUtils.isNotBlank(indexId) && indexName.contains(".")) {
            String namespace = indexName.substring(0, indexName.lastIndexOf("."));
            return namespace.replace(".", "_") + "$" +  indexName.substring(indexName.lastIndexOf(".") + 1);
        } else {
            return indexName;
        }
    }

    /**
     * Splits at the last "$" and needs no indexId. Underscores in the prefix become dots, so
     * "crm_sales$idx_order" becomes "crm.sales.idx_order", while an underscore after the "$" is
     * kept.
     */
    public String getGOTIndexName() {
        String indexName = getIndexName();
        if (indexName.contains("$")) {
            String namespace = indexName.substring(0, indexName.lastIndexOf("$"));
            return namespace.replace("_", ".") + "." + indexName.substring(indexName.lastIndexOf("$") + 1);
        } else {
            return indexName;
        }
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isPrimarykey() {
        return primarykey;
    }

    public void setPrimarykey(boolean primarykey) {
        this.primarykey = primarykey;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public void addIndexField(String tableFieldName) {
        indexFields.add(tableFieldName);
    }

    /**
     * 将ArrayItem映射到索引字段
     */
    public void setArrayItem(String indexColumn, String arrayItem) {
        arrayItems.put(indexColumn, arrayItem);
    }

    public String getArrayItem(String indexColumn) {
        return arrayItems.get(indexColumn);
    }

    public void addIndexFields(Collection<String> indexColumns) {
        indexFields.addAll(indexColumns);
    }

    public List<String> getIndexFields() {
        return Collections.unmodifiableList(indexFields);
    }

    /**
     * Maps each column independently and returns a new list, leaving indexFields untouched.
     * Columns without "$" pass through, and "base_addr$city" becomes "base.addr.city".
     */
    public List<String> getGOTIndexFields() {
        return indexFields.stream().map(indexField -> {
            if (indexField.contains("$")) {
                String namespace = indexField.substring(0, indexField.lastIndexOf("$"));
                return namespace.replace("_", ".") + "." + indexField.substring(indexField.lastIndexOf("$") + 1);
            } else {
                return indexField;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Unlike getDBIndexName, no id check gates this: any column containing a dot is converted, so
     * "base.addr.city" becomes "base_addr$city", and a column without a dot passes through.
     */
    public List<String> getDBIndexFields() {
        return indexFields.stream().map(indexField -> {
            if (indexField.contains(".")) {
                String namespace = indexField.substring(0, indexField.lastIndexOf("."));
                return namespace.replace(".", "_") + "$" +  indexField.substring(indexField.lastIndexOf(".") + 1);
            } else {
                return indexField;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Deep copy through serialization, so the copy has its own column list and array-item map.
     */
    @Override
    public TableIndex clone() {
        try {
            //将对象写到流里
            ByteArrayOutputStream bros = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bros);
            oos.writeObject(TableIndex.this);
            //从流里读回来
            ByteArrayInputStream bais = new ByteArrayInputStream(bros.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (TableIndex) ois.readObject();
        } catch (Exception e) {
            throw new RuntimeException(String.format("克隆TableIndex失败：%s", this));
        }
    }

    /**
     * 从indexId和tableName获得表在DB中的名字
     */
    public String getDBTableName() {
        // Same conversion as Table.getDBTableName, gated on indexId instead of tableId.
        String tableName = getTableName();
        if (StringUtils.isNotBlank(indexId) && tableName.contains(".")) {
            String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
            String simpleEntityName = tableName.substring(tableName.lastIndexOf(".") + 1);
            String dbTableName = solutionName.replace(".", "_") + "$" + simpleEntityName;
            return dbTableName;
        } else {
            return tableName;
        }
    }

    @Override
    public String toString() {
        // Leaves out cluster and the array-item map, so indexes that differ only in those print
        // alike.
        return "TableIndex [tableName=" + tableName + ", tableIndexId=" + indexId + ", tableIndexName=" + indexName + ", unique=" + unique
                + ", primarykey=" + primarykey + ", tableFieldList=" + indexFields + "]";
    }
}
