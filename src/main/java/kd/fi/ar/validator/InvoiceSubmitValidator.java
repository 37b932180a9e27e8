/*
 * Checks invoice bills before submit and records an error message on each bill for every rule it
 * breaks, so one bad bill never stops the others. validate first checks the invoice type and the
 * header price-tax total, then, only for bills with an org, checks the seller bank account
 * currency and the required seller and buyer fields. For bills that have a biztype and whose type
 * is not OTHER, it hands the detail rows to entryValidate. entryValidate checks each row, then
 * matches row sums against the header totals and pairs discount rows by item name, stopping at its
 * first failure.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class InvoiceSubmitValidator extends AbstractValidator {

    /**
     * Header checks can add several messages to one bill, while entryValidate adds at most one,
     * since it returns on its first failure.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject billObj = data.getDataEntity();
            DynamicObject invoicetypef7 = billObj.getDynamicObject("invoicetypef7");
            String invoicetype = billObj.getString("invoicetype");
            // The error appears only when both the text type and the base-data type are empty;
            // either one alone is enough to pass.
            if(ObjectUtils.isEmpty(invoicetype) && ObjectUtils.isEmpty(invoicetypef7)){
                addErrorMessage(data, InvoiceTypeHelper.getValidateInfo());
            }

            //校验整单价税合计是否为零
            if(billObj.getBigDecimal("recamount").compareTo(BigDecimal.ZERO) == 0){
                String msg = ResManager.loadKDString("请补充整单价税合计。", "InvoiceSubmitValidator_0", "fi-ar-opplugin",new Object[0]);
                addErrorMessage(data, msg);
            }

            // 校验币别：销售方账号
            Object selleracct = billObj.get("selleracct");
            DynamicObject org = billObj.getDynamicObject("org");
            // Everything from here on, including the entry checks, runs only when the bill has an
            // org; a bill without one gets only the two checks above.
            if(org != null){
                // Limits the bank account lookup to the bd_accountbanks records this org may use.
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", org.getLong("id"));
                QFilter sellerAccountFilter = new QFilter("bankaccountnumber", "=", selleracct);
                // The currency check runs only when an account number is set and a matching
                // account is found; an unknown number raises nothing here.
                if(selleracct != null){
                    DynamicObject selleracctFromDB = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "bankaccountnumber,currency.id", new QFilter[]{orgFilter, sellerAccountFilter});
                    if(!ObjectUtils.isEmpty(selleracctFromDB)){
                        DynamicObjectCollection currencyColl = selleracctFromDB.getDynamicObjectCollection("currency");
                        // The account's currency field is a collection; each element's fbasedataid
                        // holds one currency, so this gathers their primary keys for the
                        // membership test.
                        Set<Object> currencySet = currencyColl.stream().map(currency -> currency.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                        if(!currencySet.contains(billObj.getLong("currency.id"))){
                            String msg = ResManager.loadKDString("销售方信息中的银行账号不支持此结算币，请更换银行账号或切换结算币。", "InvoiceSubmitValidator_26", "fi-ar-opplugin",new Object[0]);
                            addErrorMessage(data, msg);
                        }
                    }
                }

                // 发票类型为【其他】时，销售方名称、销售方地址和账号、销售方纳税人识别号、购买方名称：不填校验
                String invoiceType = billObj.getString("invoicetype");
                if ("OTHER".equals(invoiceType)) {
                    if(billObj.getDynamicObject("expense") == null){
                        String msg = ResManager.loadKDString("请填写“费用项目”。", "InvoiceSubmitValidator_1", "fi-ar-opplugin", new Object[0]);
                        addErrorMessage(data, msg);
                    }
                } else {
                    if(StringUtils.isEmpty(billObj.getString("sellername"))){
                        String msg = ResManager.loadKDString("请补充销售方名称信息。", "InvoiceSubmitValidator_2", "fi-ar-opplugin", new Object[0]);
                        addErrorMessage(data, msg);
                    }
                    if(StringUtils.isEmpty(billObj.getString("sellertin"))){
                        String msg = ResManager.loadKDString("请补充销售方纳税人识别号。", "InvoiceSubmitValidator_3", "fi-ar-opplugin", new Object[0]);
                        addErrorMessage(data, msg);
                    }
                    if(StringUtils.isEmpty(billObj.getString("buyername"))){
                        String msg = ResManager.loadKDString("请补充购买方名称信息。", "InvoiceSubmitValidator_4", "fi-ar-opplugin", new Object[0]);
                        addErrorMessage(data, msg);
                    }
                    // 发票类型编码为26、27、28、29时，不校验销售方地址和账号
                    String invoiceTypeNumber = billObj.getString("invoicetypef7.number");
                    if(!"26".equals(invoiceTypeNumber) && !"27".equals(invoiceTypeNumber)
                            && !"28".equals(invoiceTypeNumber) && !"29".equals(invoiceTypeNumber)){
                        if(StringUtils.isEmpty(billObj.getString("selleraddr"))){
                            String msg = ResManager.loadKDString("请补充销售方地址信息。", "InvoiceSubmitValidator_14", "fi-ar-opplugin", new Object[0]);
                            addErrorMessage(data, msg);
                        }
                        if(StringUtils.isEmpty(billObj.getString("selleracct"))){
                            String msg = ResManager.loadKDString("请补充销售方账号信息。", "InvoiceSubmitValidator_15", "fi-ar-opplugin", new Object[0]);
                            addErrorMessage(data, msg);
                        }
                    }

                    // 专用发票：购买方地址、购买方纳税人识别号必填
                    if(isSpecialInvoice(invoiceType)){
                        if(StringUtils.isEmpty(billObj.getString("buyeraddr"))){
                            String msg = ResManager.loadKDString("请补充专用发票购买方地址信息。", "InvoiceSubmitValidator_16", "fi-ar-opplugin", new Object[0]);
                            addErrorMessage(data, msg);
                        }
                        if(StringUtils.isEmpty(billObj.getString("buyertin"))){
                            String msg = ResManager.loadKDString("请补充专用发票购买方纳税人识别号。", "InvoiceSubmitValidator_25", "fi-ar-opplugin", new Object[0]);
                            addErrorMessage(data, msg);
                        }
                    }
                }

                Object bizType = billObj.get("biztype");
                DynamicObjectCollection coll = billObj.getDynamicObjectCollection("entry");
                // isMat is true only for biztype "SAL": then rows need material and measure unit,
                // otherwise an expense item.
                if (bizType != null && !"OTHER".equals(invoiceType)) {
                    entryValidate(coll, data, "SAL".equals(bizType));
                }
            }
        }
    }

    /**
     * Runs row checks first, then header-total matching, then discount pairing, and returns at the
     * first failure, so the later stages run only when every row passes.
     */
    private void entryValidate(DynamicObjectCollection coll, ExtendedDataEntity data, boolean isMat) {
        DynamicObject billObj = data.getDataEntity();
        String invoiceType = billObj.getString("invoicetype");
        String srcBillType = billObj.getString("sourcebilltype");
        // Material and expense checks are off only when INV_CHECK_MATEXP is "false" and the source
        // bill type is empty or ar_invoice. For example, with the setting "false" and a source
        // type of ar_invoice they are skipped, but any other source type turns them back on.
        boolean matExpCheckOff = "false".equals(StdConfig.get("INV_CHECK_MATEXP")) && (ObjectUtils.isEmpty(srcBillType) || "ar_invoice".equals(srcBillType));
        // One-based row number used in messages. It only advances after a row passes, so it always
        // equals the failing row's position.
        int i = 1;
        // Maps each item name to the row types of its rows, in row order, counting only rows of
        // type "1" or "2".
        Map<String, List<String>> nameMap = new HashMap<>(coll.size());
        BigDecimal allRecAmt = BigDecimal.ZERO;
        BigDecimal allTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalLocalAmount = BigDecimal.ZERO;
        for (DynamicObject entry : coll) {
            // Sums build up row by row but are compared only if the loop finishes without a row
            // failure.
            allRecAmt = allRecAmt.add(entry.getBigDecimal("e_recamount"));
            allTax = allTax.add(entry.getBigDecimal("e_tax"));
            totalAmount = totalAmount.add(entry.getBigDecimal("e_amount"));
            totalLocalAmount = totalLocalAmount.add(entry.getBigDecimal("e_localamt"));
            if("1".equals(entry.get("e_rowtype")) || "2".equals(entry.get("e_rowtype"))){
                if(nameMap.get(entry.getString("e_itemname")) == null){
                    List<String> rowTypeList = new ArrayList<>(1);
                    rowTypeList.add(entry.getString("e_rowtype"));
                    nameMap.put(entry.getString("e_itemname"), rowTypeList);
                } else {
                    nameMap.get(entry.getString("e_itemname")).add(entry.getString("e_rowtype"));
                }
            }
            if(!matExpCheckOff){ //是否开启物料费用项目赋值校验
                if(isMat){
                    if(addErrMsg4Column(entry, data, i, "e_material",
                            ResManager.loadKDString("物料", "InvoiceSubmitValidator_6", "fi-ar-opplugin",new Object[0]))){return;}
                    if(addErrMsg4Column(entry, data, i, "e_measureunit",
                            ResManager.loadKDString("计量单位", "InvoiceSubmitValidator_7", "fi-ar-opplugin",new Object[0]))){return;}
                } else {
                    if(addErrMsg4Column(entry, data, i, "e_expenseitem",
                            ResManager.loadKDString("费用项目", "InvoiceSubmitValidator_8", "fi-ar-opplugin",new Object[0]))){return;}
                }
            }
            // 专用发票：单据体不能有零税率行
            if(isSpecialInvoice(invoiceType) && entry.getBigDecimal("e_taxrate").compareTo(BigDecimal.ZERO) == 0){
                // Stops at the first zero-rate row of a special invoice, so later rows and the
                // total checks are not run.
                String msg = ResManager.loadKDString("专用发票不支持单据体零税率行开票，请填写税率或修改发票类型。", "InvoiceSubmitValidator_13", "fi-ar-opplugin",new Object[0]);
                addErrorMessage(data, msg);
                return;
            }
            i++;
        }
        // Header totals are compared in a fixed order (amount, tax, price-tax total, local
        // amount), and only the first mismatch is reported. Because compareTo ignores scale, rows
        // of 100 and 50.00 match a header of 150.
        if (totalAmount.compareTo(billObj.getBigDecimal("amount")) != 0) {
            String msg = ResManager.loadKDString("分录汇总金额与表头金额不符，请修正。", "InvoiceSubmitValidator_21", "fi-ar-opplugin",new Object[0]);
            addErrorMessage(data, msg);
            return;
        }

        if (allTax.compareTo(billObj.getBigDecimal("tax")) != 0) {
            String msg = ResManager.loadKDString("分录的税额总和与表头的税额不相等，请检查。", "InvoiceSubmitValidator_22", "fi-ar-opplugin",new Object[0]);
            addErrorMessage(data, msg);
            return;
        }

        if(allRecAmt.compareTo(billObj.getBigDecimal("recamount")) != 0){
            String msg = ResManager.loadKDString("分录汇总价税合计与表头价税合计不符，请修正。", "InvoiceSubmitValidator_23", "fi-ar-opplugin",new Object[0]);
            addErrorMessage(data, msg);
            return;
        }

        if (totalLocalAmount.compareTo(billObj.getBigDecimal("localamt")) != 0) {
            String msg = ResManager.loadKDString("分录的金额(本位币)总和与表头的金额(本位币)不相等，请修正。", "InvoiceSubmitValidator_24", "fi-ar-opplugin",new Object[0]);
            addErrorMessage(data, msg);
            return;
        }

        // HashMap order is not defined, so with several bad names it is unspecified which one
        // triggers the single message.
        for(Map.Entry<String, List<String>> nameEntry : nameMap.entrySet()){
            List<String> rowTypeList = nameEntry.getValue();
            // A list of size one means the name appears on only one row of type "1" or "2", so
            // that row has no partner with the same name.
            if(rowTypeList.size() == 1){
                String msg = ResManager.loadKDString("折扣行与被折扣行的开票名称不同，请修正。", "InvoiceSubmitValidator_19", "fi-ar-opplugin",new Object[0]);
                addErrorMessage(data, msg);
                return;
            }else{
                // The first element comes from the earliest such row with this name. For example,
                // rows typed "1" then "2" under one name give ["1","2"] and trigger the ordering
                // message.
                if("1".equals(rowTypeList.get(0))){
                    String msg = ResManager.loadKDString("折扣行需移至被折扣行之后，请修正。", "InvoiceSubmitValidator_20", "fi-ar-opplugin",new Object[0]);
                    addErrorMessage(data, msg);
                    return;
                }
            }
        }
    }

    /**
     * Treats null or an empty string as unfilled and returns true, which makes entryValidate stop
     * at once.
     */
    private boolean addErrMsg4Column(DynamicObject entry, ExtendedDataEntity data, int i, String key, String name) {
        Object object = entry.get(key);
        if ((object == null) || object.equals("")) {
            // Row number i and the localized field label fill the two placeholders.
            String msg = String.format(ResManager.loadKDString("请填写“明细”第%1$s行“%2$s”字段。", "InvoiceSubmitValidator_10", "fi-ar-opplugin", new Object[0]), i, name);
            addErrorMessage(data, msg);
            return true;
        }
        return false;
    }

    /**
     * 是否专用发票
     */
    private boolean isSpecialInvoice(String invoiceType){
        // Only the SE and SP invoice types count as special; a null type gives false.
        return InvoiceType.SE.getValue().equals(invoiceType) || InvoiceType.SP.getValue().equals(invoiceType);
    }
}
