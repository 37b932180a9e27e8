// Stand-in for the platform's operation result: success, and the errors by record.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {
    private boolean success = true;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    /** Successful while no error was added and nothing marked it failed. */
    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getMessage() {
        return allErrorInfo.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; "));
    }
}
