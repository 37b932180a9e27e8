// Stand-in for the platform's validator base: the engine hands it the records and reads back its messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private final Map<ExtendedDataEntity, List<String>> validateErrors = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateErrors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** A message at the validator's default level, which is an error. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** The messages of each rejected record. */
    public Map<ExtendedDataEntity, List<String>> getValidateErrors() {
        return validateErrors;
    }
}
