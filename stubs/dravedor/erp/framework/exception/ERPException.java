// Stand-in for the ERP framework's exception (the host program is not served here).
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ERPExceptionType type;

    public ERPException(String message) {
        this(ERPExceptionType.ERROR, message, null);
    }

    public ERPException(ERPExceptionType type, String message) {
        this(type, message, null);
    }

    public ERPException(ERPExceptionType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public ERPExceptionType getType() {
        return type;
    }
}
