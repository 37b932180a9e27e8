/*
 * Checks imported revenue confirmation bills in a batch. Only bills whose source type equals the
 * import value are checked. For those bills, each entry row's configured code is either required
 * and matched to the row's material, or cleared. The orgs of the import bills drive one cached
 * load of ar_init records, which are then re-keyed by org id. The business-date check and the
 * bill-type check run over the collected import bills only when at least one such record is found.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 收入确认单导入校验器
 */
public class RevCfmBillImportValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(RevCfmBillImportValidator.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.dataEntities;
        // Org ids may repeat when several bills share an org. They only feed the "in" filter
        // below.
        List<Long> orgList = new ArrayList<>(8);
        // Keyed by bill id, so the later checks see each import bill once. Bills of other source
        // types never enter this map and skip those checks.
        Map<Long,ExtendedDataEntity> dataMap = new HashMap<>();
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            String billSrctype = bill.getString("billsrctype");
            if(BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)){
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                DynamicObject org = bill.getDynamicObject("org");
                Long id = bill.getLong("id");
                Long orgPk = (Long) org.getPkValue();
                orgList.add(orgPk);
                dataMap.put(id,data);

                //配置号业务字段校验
                // Messages report i+1, so the first entry row is reported as row 1.
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject row = entries.get(i);
                    DynamicObject material = row.getDynamicObject("e_material");
                    if(material != null){
                        String configproperty= material.getString("configproperties");
                        DynamicObject configuredcode = row.getDynamicObject("configuredcode");
                        //约束性编码
                        if("2".equals(configproperty)) {
                            if(EmptyUtils.isNotEmpty(configuredcode)) {
                                if(!material.getString("number").equals(configuredcode.getString("material.number"))) {
                                    addMessage(data,String.format(ResManager.loadKDString("明细第%s行，导入的“配置号”与物料不匹配。","RevCfmBillImportValidator_1",
                                                    "fi-ar-opplugin", new Object[0]), i+1));
                                }
                            }else {
                                addMessage(data,String.format(ResManager.loadKDString("明细第%s行“配置号”不能为空。","RevCfmBillImportValidator_2",
                                        "fi-ar-opplugin", new Object[0]), i+1));
                            }
                        } else {
                            // For any other configproperties value, a supplied configured code is
                            // cleared on the row itself. The imported data is changed here, not
                            // just reported.
                            if(EmptyUtils.isNotEmpty(configuredcode)) {
                                row.set("configuredcode",null);
                            }
                        }
                    }
                }
            }
        }
        // Loads org, startdate and currentdate from ar_init for all collected orgs at once. The
        // result is keyed by the records' own primary keys, hence the re-keying by org id below.
        Map<Object, DynamicObject> orgDate =  BusinessDataServiceHelper.loadFromCache("ar_init", "org,startdate,currentdate", new QFilter[]{new QFilter("org", "in", orgList)});
        // When nothing is found, which includes a batch with no import bill, neither the date
        // check nor the bill-type check runs.
        if(!ObjectUtils.isEmpty(orgDate)){
            Map<Long,DynamicObject> orgMap = new HashMap<>();
            orgDate.forEach((key,value)->{
                DynamicObject orgEntity = (DynamicObject) value.get("org");
                Long orgId = (Long)orgEntity.get("id");
                orgMap.put(orgId,value);
            });
            checkDate(dataMap,orgMap);
            checkBillType(entityKey,dataMap);
        }


    }

    /**
     * Compares each bill's bizdate with its org's currentdate, falling back to startdate when
     * currentdate is empty. A strictly earlier bizdate gets a message naming that date; an equal
     * date passes. For example, with currentdate empty, a bizdate one day before startdate is
     * reported. If both dates are empty, or the org has no ar_init record, no message is added.
     */
    protected void checkDate(Map<Long,ExtendedDataEntity> data,Map<Long,DynamicObject> orgMap){
        data.forEach((key, value) -> {
            DynamicObject bill = value.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            Long orgId = org.getLong("id");
            Date valueDate = (Date) bill.get("bizdate");
            DynamicObject orgInfo = orgMap.get(orgId);
            if (orgInfo == null) {
                return;
            }
            Date currentdate = (Date) orgInfo.get("currentdate");
            if(ObjectUtils.isEmpty(currentdate)){
                currentdate = (Date) orgInfo.get("startdate");
            }
            if(currentdate != null && valueDate.compareTo(currentdate) < 0) {
                addMessage(value, String.format(
                        ResManager.loadKDString("“%1$s”应晚于或等于公司当前日期“%2$s”。",
                                "RevCfmBillImportValidator_3",
                                "fi-ar-opplugin", new Object[0]),
                        ResManager.loadKDString("确认日期",
                                "RevCfmBillImportValidator_4",
                                "fi-ar-opplugin", new Object[0]), currentdate));
            }
        });
    }

    /**
     * Loads from cache the bill types whose billformid equals entityKey; the result is keyed by
     * bill type id. It then flags each bill whose billtype is empty, or whose billtype id is not
     * among those keys. The second message quotes the entity key and the bill type's number.
     */
    public void checkBillType(String entityKey,Map<Long,ExtendedDataEntity> dataMap){
        logger.debug("checkBillType => entityKey =" + entityKey);
        QFilter filter = new QFilter("billformid", "=", entityKey);
        Map<Object, DynamicObject> rs = BusinessDataServiceHelper.loadFromCache("bos_billtype",
                "id,number,name", filter.toArray());
        dataMap.forEach((key,value)->{
            DynamicObject bill = value.getDataEntity();
            DynamicObject billType = bill.getDynamicObject("billtype");
            if(ObjectUtils.isEmpty(billType)){
                addMessage(value, String.format(
                        ResManager.loadKDString("请填写单据类型。",
                                "RevCfmBillImportValidator_7",
                                "fi-ar-opplugin", new Object[0])));

            }else {
                Long billtypeId = (Long) billType.get("id");
                String number = (String) billType.get("number");
                if(!rs.containsKey(billtypeId)){
                    addMessage(value, String.format(
                            ResManager.loadKDString("标识实体%1$s中不包含编码为：%2$s的类型。",
                                    "RevCfmBillImportValidator_6",
                                    "fi-ar-opplugin", new Object[0]), entityKey, number));
                }
            }
        });
    }

}
