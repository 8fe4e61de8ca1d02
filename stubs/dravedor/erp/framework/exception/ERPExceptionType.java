// Stand-in for the ERP framework's exception types (the host program is not served here).
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
    ERROR
}
