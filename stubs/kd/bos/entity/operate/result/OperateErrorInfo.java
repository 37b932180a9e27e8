// Stand-in for the platform's operation error: one message against one record.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private Object pkValue;
    private String message;
    private String errorLevel;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
