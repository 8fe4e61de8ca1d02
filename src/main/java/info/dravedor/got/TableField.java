/*
 * Describes one column: its owning table's id and name, its own id and name, its type, default,
 * length, precision and scale, its nullability and auto-increment flags, plus an ordered list of
 * ArrayItem sub-items. ArrayItem is a non-static inner class, so each item is created against a
 * field (field.new ArrayItem()) and keeps a reference to it. Names map between dotted and DB forms
 * with the same "_" and "$" scheme as Table. clone at both levels deep-copies through
 * serialization.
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

public class TableField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Because this class is not static, serializing an item also writes its enclosing TableField
     * and, through it, every sibling item in that field.
     */
    public class ArrayItem implements Serializable {

        private String itemId;

        private String itemName;

        private GOTDataType dataType;

        private String defaultValue;

        private int max_length;

        private int precision;

        private int scale;

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public GOTDataType getDataType() {
            return dataType;
        }

        public void setDataType(GOTDataType dataType) {
            this.dataType = dataType;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public int getMax_length() {
            return max_length;
        }

        public void setMax_length(int max_length) {
            this.max_length = max_length;
        }

        public int getPrecision() {
            return precision;
        }

        public void setPrecision(int precision) {
            this.precision = precision;
        }

        public int getScale() {
            return scale;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }

        /**
         * Returns the enclosing instance the item was created with. For a cloned item, that is the
         * copy of the field made during cloning, not the original.
         */
        public TableField getTableField() {
            return TableField.this;
        }

        /**
         * Serialization copies the item together with its enclosing field, so the result belongs
         * to a new TableField and is not in this field's item list. Failures become a
         * RuntimeException carrying this item's toString.
         */
        @Override
        public ArrayItem clone() {
            try {
                //将对象写到流里
                ByteArrayOutputStream bros = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bros);
                oos.writeObject(ArrayItem.this);
                //从流里读回来
                ByteArrayInputStream bais = new ByteArrayInputStream(bros.toByteArray());
                ObjectInputStream ois = new ObjectInputStream(bais);
                return (ArrayItem) ois.readObject();
            } catch (Exception e) {
                throw new RuntimeException(String.format("克隆TableField失败：%s", this));
            }
        }

        @Override
        public String toString() {
            return "ArrayItem [itemId=" + itemId + ", itemName=" + itemName + ", dataType=" + dataType + ", defaultValue=" + defaultValue
                    + ", max_length=" + max_length + ", precision=" + precision + ", scale=" + scale + "]";
        }
    }

    private String tableId;

    private String tableName;

    private String fieldId;

    private String fieldName;

    private GOTDataType dataType;

    private String defaultValue;

    private int max_length;
    
    private int precision;

    private int scale;

    /**
     * Fields default to not-nullable and not auto-increment until the setters say otherwise.
     */
    private boolean allowNull = false;

    private boolean autoIncrement = false;

    /**
     * Insertion order matters: getFirstArrayItem and getLastArrayItem read positions in this list,
     * and the lookups return the earliest match.
     */
    private List<ArrayItem> arrayItems = new ArrayList<>();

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

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Converts only when fieldId is non-blank and the name contains a dot; otherwise the name
     * comes back unchanged. The Component branch and the general branch build the same string: the
     * segments before the last dot joined with "_", then "$" and the last segment, so
     * "base.addr.city" becomes "base_addr$city".
     */
    public String getDBFieldName() {
        String fieldName = getFieldName();
        if (StringUtils.isNotBlank(fieldId) && fieldName.contains(".")) {
            if (getDataType() == GOTDataType.Component) {
                return String.format("%s$%s", fieldName.substring(0, fieldName.lastIndexOf(".")).replace(".", "_"), fieldName.substring(fieldName.lastIndexOf(".") + 1));
            }
            String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
            String simpleFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
            return namespace.replace(".", "_") + "$" +  simpleFieldName;
        } else {
            return fieldName;
        }
    }

    /**
     * Splits at the last "$", unlike Table.getGOTTableName, which uses the first, and turns
     * underscores in the prefix into dots: "base_addr$city" becomes "base.addr.city". No fieldId
     * check applies here.
     */
    public String getGOTFieldName() {
        String fieldName = getFieldName();
        if (fieldName.contains("$")) {
            String namespace = fieldName.substring(0, fieldName.lastIndexOf("$"));
            return namespace.replace("_", ".") + "." + fieldName.substring(fieldName.lastIndexOf("$") + 1);
        } else {
            return fieldName;
        }
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public GOTDataType getDataType() {
        return dataType;
    }

    public void setDataType(GOTDataType dataType) {
        this.dataType = dataType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getMax_length() {
        return max_length;
    }

    public void setMax_length(int max_length) {
        this.max_length = max_length;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean nullable) {
        this.allowNull = nullable;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    /**
     * Appends without checking for an existing item with the same name or id. The item should
     * belong to this field, since getTableField reports the field it was created with.
     */
    public void addArrayItem(ArrayItem item) {
        arrayItems.add(item);
    }

    /**
     * 按照name获取arrayItem，暂不支持name重复
     */
    public ArrayItem getArrayItemByName(String itemName) {
        return getArrayItemByName(itemName, true);
    }

    /**
     * Returns the first item whose name matches, either exactly or ignoring case; a null argument
     * matches nothing. Each stored item must have a non-null name, since its getItemName is the
     * receiver of the comparison.
     */
    public ArrayItem getArrayItemByName(String itemName, boolean caseSensitive) {
        for (ArrayItem arrayItem: arrayItems) {
            if ((caseSensitive && arrayItem.getItemName().equals(itemName))
                    || (!caseSensitive && arrayItem.getItemName().equalsIgnoreCase(itemName))) {
                return arrayItem;
            }
        }
        return null;
    }

    /**
     * Exact id match, first in list order; every stored item needs a non-null id for the same
     * reason.
     */
    public ArrayItem getArrayItemById(String itemId) {
        for (ArrayItem arrayItem: arrayItems) {
            if (arrayItem.getItemId().equals(itemId)) {
                return arrayItem;
            }
        }
        return null;
    }

    public List<ArrayItem> getArrayItems() {
        return Collections.unmodifiableList(arrayItems);
    }

    /**
     * The copy includes fresh ArrayItem objects whose getTableField points at the copied field.
     */
    @Override
    public TableField clone() {
        try {
            //将对象写到流里
            ByteArrayOutputStream bros = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bros);
            oos.writeObject(TableField.this);
            //从流里读回来
            ByteArrayInputStream bais = new ByteArrayInputStream(bros.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (TableField) ois.readObject();
        } catch (Exception e) {
            throw new RuntimeException(String.format("克隆TableField失败：%s", this));
        }
    }

    /**
     * Returns the item just before the given one, and only for Component fields. Any other type, a
     * null argument, the first item or an item not in the list yields null. With items [x, y, z],
     * passing z returns y.
     */
    public ArrayItem getFirstArrayItem(ArrayItem arrayItem) {
        if (arrayItem != null && getDataType() == GOTDataType.Component) {
            int index = arrayItems.indexOf(arrayItem);
            return index > 0 ? arrayItems.get(index - 1) : null;
        } else {
            return null;
        }
    }

    /**
     * The list must be non-empty: with no items, size() - 1 is -1 and ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public ArrayItem getLastArrayItem() {
        return arrayItems.get(arrayItems.size() - 1);
    }

    /**
     * 从fieldId和tableName获得表在DB中的名字
     */
    public String getDBTableName() {
        // Same conversion as Table.getDBTableName, but gated on this field's fieldId being
        // non-blank rather than a table id; "crm.sales.Order" becomes "crm_sales$Order".
        String tableName = getTableName();
        if (StringUtils.isNotBlank(fieldId) && tableName.contains(".")) {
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
        return "TableField [tableName=" + tableName + ", fieldId=" + fieldId + ", fieldName=" + fieldName + ", dataType=" + dataType + ", defaultValue=" + defaultValue	+ ", max_length=" + max_length
            + ", precision=" + precision + ", scale=" + scale + ", allowNull=" + allowNull
            + ", autoIncrement=" + autoIncrement + ", arrayItems=" + arrayItems + "]";
    }
}
