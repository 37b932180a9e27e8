// Stand-in for the platform's operation engine: runs the plug-ins and validators that operations.properties registers.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Plug-ins and validators are read from the entity.opKey keys of operations.properties, whereas
 * the platform takes them from the entity's operation metadata.
 */
public class OperationServiceHelper {
    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            REGISTRY.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("operations.properties is missing from the class path", e);
        }
    }

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> registered = new ArrayList<>();
        for (String className : REGISTRY.getProperty(entity + "." + opKey, "").split(",")) {
            if (!className.trim().isEmpty()) {
                Object instance = newInstance(className.trim());
                if (instance instanceof AbstractValidator) {
                    registered.add((AbstractValidator) instance);
                } else {
                    plugIns.add((AbstractOperationServicePlugIn) instance);
                }
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.setOption(option == null ? OperateOption.create() : option);
            plugIn.setOperationResult(result);
            plugIn.onPreparePropertys(prepare);
        }
        plugIns.forEach(plugIn -> plugIn.onAddValidators(addValidators));
        addValidators.getValidators().addAll(registered);

        // The field keys that plug-ins add in onPreparePropertys are not used here, so whole
        // objects load, whereas the platform loads only the fields the operation needs plus those
        // added.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
        List<ExtendedDataEntity> passed = new ArrayList<>();
        for (int i = 0; i < loaded.length; i++) {
            passed.add(new ExtendedDataEntity(loaded[i], i));
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(passed.toArray(new ExtendedDataEntity[0]));
            validator.setEntityKey(entity);
            try {
                validator.validate();
            } catch (RuntimeException e) {
                // a validator that fails stops the whole operation before any change
                return failed(result, e);
            }
            for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getValidateErrors().entrySet()) {
                passed.remove(e.getKey());
                e.getValue().forEach(msg -> addError(result, e.getKey().getDataEntity().getPkValue(), msg));
            }
        }
        if (passed.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] entities = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        Map<String, Map<Object, DynamicObject>> snapshot = DataStore.snapshot();
        // No beforeExecuteOperationTransaction event is raised here, though the platform raises it
        // after validation and before the transaction begins.
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, entities);
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(begin));
            entities = begin.getDataEntities();
            runBody(opKey, entity, entities);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, entities);
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(end));
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            RollbackOperationArgs rollback = new RollbackOperationArgs(opKey, entities);
            plugIns.forEach(plugIn -> plugIn.rollbackOperation(rollback));
            return failed(result, e);
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, entities);
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(after));
        return result;
    }

    /** The operation's own work: save and the status changes persist the records, delete removes them. */
    private static void runBody(String opKey, String entity, DynamicObject[] entities) {
        String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : "unaudit".equals(opKey) ? "A" : null;
        if (status != null || "save".equals(opKey)) {
            for (DynamicObject obj : entities) {
                if (status != null) {
                    obj.set("billstatus", status);
                }
            }
            SaveServiceHelper.save(entities);
        } else if ("delete".equals(opKey) || "nocheckdel".equals(opKey)) {
            for (DynamicObject obj : entities) {
                DataStore.delete(entity, obj.getPkValue());
            }
        }
    }

    private static OperationResult failed(OperationResult result, RuntimeException e) {
        addError(result, null, e.getMessage() == null ? e.toString() : e.getMessage());
        result.setSuccess(false);
        return result;
    }

    private static void addError(OperationResult result, Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(pk);
        info.setMessage(message);
        info.setErrorLevel(ErrorLevel.Error.name());
        result.addErrorInfo(info);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
