// Stand-in for the host program: loads a data file into the store and runs an operation or a period-close check.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Runner {
    private static final String USAGE = "usage:\n"
            + "  op <data.json> <entity> <opKey> <pk>[,<pk>...] [name=value ...]\n"
            + "  check <data.json> <plug-in class> <orgId> <from yyyy-MM-dd> <to yyyy-MM-dd>";

    public static void main(String[] args) throws Throwable {
        if (args.length < 2 || !(("op".equals(args[0]) && args.length >= 5) || ("check".equals(args[0]) && args.length == 6))) {
            System.err.println(USAGE);
            System.exit(2);
        }
        DataStore.loadJson(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        if ("op".equals(args[0])) {
            OperateOption option = OperateOption.create();
            for (String pair : Arrays.copyOfRange(args, 5, args.length)) {
                int eq = pair.indexOf('=');
                option.setVariableValue(pair.substring(0, eq), pair.substring(eq + 1));
            }
            Object[] pks = Arrays.stream(args[4].split(",")).map(pk -> DataStore.key(pk.trim())).toArray();
            OperationResult result = OperationServiceHelper.executeOperate(args[3], args[2], pks, option);
            System.out.println("success: " + result.isSuccess());
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                System.out.println("error" + (error.getPkValue() == null ? "" : " [pk " + error.getPkValue() + "]")
                        + ": " + error.getMessage());
            }
            System.out.println("data:");
            System.out.println(DataStore.toJson());
        } else {
            IClosePeriodCheckPlugin plugIn = (IClosePeriodCheckPlugin) Class.forName(args[2]).getDeclaredConstructor().newInstance();
            CheckResult result = plugIn.execute(new CheckContext(Long.valueOf(args[3]), Values.toDate(args[4]), Values.toDate(args[5])));
            System.out.println("success: " + result.isSuccess());
            System.out.println("messages: " + result.getMessages());
            System.out.println("onlineViewId: " + result.getOnlineViewId());
            System.out.println("onlineQueryParams: " + result.getOnlineQueryParams());
        }
    }
}
