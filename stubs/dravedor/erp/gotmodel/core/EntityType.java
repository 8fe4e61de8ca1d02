// Stand-in for the ERP framework's entity types (the host program is not served here).
package dravedor.erp.gotmodel.core;

public enum EntityType {
    Enum, DataType, Table
}
