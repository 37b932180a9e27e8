// Replacement for the AR/AP library's kit (suite) row check.
package kd.fi.arapcommon.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Entry rows of one kit share a groupnumber and are told apart by groupseq: rows sharing a
 * groupnumber must have distinct groupseq values, and a row may not have a groupseq (empty or 0
 * counts as none) without a groupnumber.
 */
public class ArApSuiteValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("entry");
            Set<String> seen = new HashSet<>(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject row = entries.get(i);
                String groupNumber = row.getString("groupnumber");
                String groupSeq = StringUtils.isEmpty(row.getString("groupseq")) ? "" : row.getString("groupseq");
                boolean hasSeq = !groupSeq.isEmpty() && !"0".equals(groupSeq);
                if (StringUtils.isEmpty(groupNumber)) {
                    if (hasSeq) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行有套件序号但没有套件编号，请检查。",
                                "ArApSuiteValidator_0", "fi-arapcommon", i + 1));
                    }
                } else if (!seen.add(groupNumber + "\n" + groupSeq)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("套件编号{0}的套件序号{1}重复，请检查。",
                            "ArApSuiteValidator_1", "fi-arapcommon", groupNumber, groupSeq));
                }
            }
        }
    }
}
