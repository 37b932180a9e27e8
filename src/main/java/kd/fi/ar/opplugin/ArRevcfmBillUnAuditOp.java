/*
 * Handles the unaudit of revenue-confirmation bills (ar_revcfmbill). At the start of the
 * transaction it zeroes header and entry inventory cost. After the transaction it hands the bills
 * to sales-order settlement and reverses verification for bills not in the unverified state. It
 * then undoes bills flagged iswrittenoff. For those bills it unverifies their verify records,
 * clears and saves the source bills' hadwrittenoff flag, runs the valid operation on the sources
 * and deletes the flagged bills, in that order. Validation skips ArRevcfmUnAuditValidator whenever
 * the operation carries the nochk variable.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.mservice.verify.ArSaloutAutoVerifyService;
import kd.fi.ar.mservice.verify.VerifyServiceFactory;
import kd.fi.ar.validator.ArRevcfmUnAuditValidator;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.IAutoVerifyService;
import kd.fi.arapcommon.validator.UnFinishECValidator;

/**
 *
 * 收入确认单反审核
 */
public class ArRevcfmBillUnAuditOp extends ArapBaseOp {
    private final static Log LOGGER = LogFactory.getLog(ArRevcfmBillUnAuditOp.class);
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();

        // Collects the primary keys of every bill whose verifystatus differs from
        // ARVerifyStatusEnum.UNVERIFY. A null or blank status is included too, because only
        // equality with the enum value is tested.
        List<Object> canUnVerifyPks = new ArrayList<Object>();
        for (DynamicObject entity : entities) {
            String verifyStatus = entity.getString("verifystatus");
            if (!ARVerifyStatusEnum.UNVERIFY.getValue().equals(verifyStatus)) {
                canUnVerifyPks.add(entity.getPkValue());
            }
        }

        // The empty list is passed to the helper to be filled from the entities, and that same
        // list then goes to Settle4ScmcHelper.
        List<Map<String, Object>> params = new ArrayList<>();
        ArApProcessParamsHelper.processRevcfmToSmParams(params, entities, false);

        // 调用销售订单的方法，进行结算
        Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);


        // The unverify block runs only when at least one bill is not in the unverified state;
        // otherwise only the write-off step below runs.
        if (canUnVerifyPks.size() > 0) {
            // The query checks whether cal_salwfrecord holds a row of these bills with a
            // verifyrelation other than the two excluded values.
            QFilter filter = new QFilter("verifyrelation", "!=", "arfinself");
            filter.and(new QFilter("verifyrelation", "!=", "finarwrittenoff"));
            filter.and(ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", canUnVerifyPks.toArray(), true));

            DynamicObject one = QueryServiceHelper.queryOne("cal_salwfrecord", "id", new QFilter[]{filter});
            // A missing row and a row with id 0 both count as no record.
            boolean exists = null != one && one.getLong("id") != 0;
            LOGGER.info("cal_salwfrecord: exists = [" + exists + "], filter = [" + filter + "]");

            if (exists) {
                // fakeunaudit runs on the same bill keys with ishasright and nochk set; nochk is
                // the variable onAddValidators checks before adding ArRevcfmUnAuditValidator.
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("nochk", "true");
                OperationResult result = OperationServiceHelper.executeOperate("fakeunaudit", "ar_revcfmbill",
                        canUnVerifyPks.toArray(), option);
                // A failed result goes to OperationHelper.assertResult; a successful one moves
                // straight on to the auto-unverify below.
                if (!result.isSuccess()) {
                    // 反核销失败
                    OperationHelper.assertResult(result);
                }
            }

            // Automatic verification is reversed for the same keys whether or not fakeunaudit ran,
            // with false passed through as-is.
            IAutoVerifyService service = new ArSaloutAutoVerifyService();
            service.unAutoVerify(canUnVerifyPks.toArray(), false);
        }
        // Called for every bill, but only bills flagged iswrittenoff are acted on.
        writtenOffBillUnDelete(entities);
    }

    /*
     *添加字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here are loaded onto the data entities. The other handlers read verifystatus,
        // iswrittenoff, sourcebillid, inventorycost and the entry collection only because they are
        // listed here.
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("org");
        lst.add("asstacttype");
        lst.add("asstact");
        lst.add("billtype");
        lst.add("verifystatus");
        lst.add("currency");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("inventorycost");
        lst.add("e_inventorycost");
        lst.add("bookdate");
        lst.add("entry");
        lst.add("iswrittenoff");
        lst.add("e_corebilltype");
        lst.add("e_corebillid");
        lst.add("e_unitcoefficient");
        lst.add("e_corebillentryid");
        lst.add("e_conbillentity");
        lst.add("e_conbillid");
        lst.add("e_conbillentryid");
        lst.add("e_confirmamt");
        lst.add("linetype");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("billsrctype");
        lst.add("e_confirmqty");
        lst.add("payproperty.isbasedonamt");
    }

	/*
	 *清空成本字段 
	 */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Sets header inventorycost and every entry's e_inventorycost to zero on the in-memory
        // bills at the start of the transaction.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject entity : dataEntities) {
            entity.set("inventorycost", BigDecimal.ZERO);
            resetEntryInventoryCost(entity);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // UnFinishECValidator is always added; only the unaudit validator depends on nochk.
        e.addValidator(new UnFinishECValidator());

        // 未设置 nochk 时才做反审核校验
        if (!operateOption.getVariables().containsKey("nochk")) {
            e.addValidator(new ArRevcfmUnAuditValidator());
        }
    }

	/**
	* 核销记录查询字段
	*/
    private String getVerifyRecordSelects() {
        // Only these header and entry fields are loaded for each ar_verifyrecord, and those
        // objects are what the unverify templates receive.
        return "org,billid,billno,billtype,billentryid,qty,measureunit,verifyqty,verifybaseqty,payableamount,verifyamount,verifytype,isvoucher,verifyrelation,"
	    + "e_billtype,e_qty,e_measureunit,e_verifyqty,e_verifybaseqty,e_payableamount,e_verifyamount,e_billid,e_billno,e_billentryid,"
	    + "currency,e_currency,e_verifytaxamount,verifytaxamount,e_writtenoffremark,e_iswrittenoff,e_hadwrittenoff";
    }

	/**
	* 冲销单反审核：反核销对应核销记录，恢复源单冲销标识后删除冲销单
	*/
	
    private void writtenOffBillUnDelete(DynamicObject[] dataEntities) {
        // Each flagged bill adds its own id and its sourcebillid to two lists. Two bills with one
        // source add that source twice, which the in filters absorb.
        List<Long> writtenBillIds = new ArrayList<>(16);
        List<Long> srcBillIds = new ArrayList<>(16);
        for (DynamicObject bill : dataEntities) {
            if (bill.getBoolean("iswrittenoff")) {
                writtenBillIds.add(bill.getLong("id"));
                srcBillIds.add(bill.getLong("sourcebillid"));
            }
        }
        // With no flagged bill, nothing is loaded, unverified, saved or deleted.
        if (writtenBillIds.size() == 0) {
            return;
        }
        // 需要反核销的核销记录
        DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord", getVerifyRecordSelects(), 
			new QFilter[]{ new QFilter("billid", "in", srcBillIds), new QFilter("entry.e_billid", "in", writtenBillIds)});

		// 校验是否生成凭证，核销单对应的核销记录生成凭证则无法反审核
        for (DynamicObject verifyRecord : verifyRecords) {
            // The voucher check covers all loaded records before any unverify. One record with
            // isvoucher set therefore aborts the whole operation with no record reversed.
            if (verifyRecord.getBoolean("isvoucher")) {
				throw new KDBizException(ResManager.loadKDString("单据对应的核销记录已生成凭证，无法反审核。", "ArRevcfmBillUnAuditOp_1",
                        "fi-ar-opplugin", new Object[0]));
            }
        }


        // Records are grouped by the string key classfyByRelation returns. Each group is then
        // unverified by the template VerifyServiceFactory returns for that key, one call per
        // group.
        Map<String, List<DynamicObject>> verifyRecordMap = VerifyServiceHelper.classfyByRelation(verifyRecords);
        for (Map.Entry<String, List<DynamicObject>> entry : verifyRecordMap.entrySet()) {
            AbstractVerifyTemplate verifyTemplate = VerifyServiceFactory.getService(entry.getKey());
            // 反核销
            verifyTemplate.unVerify(entry.getValue().toArray(new DynamicObject[0]));
        }

        // Only hadwrittenoff is loaded for the source bills, and each one is cleared to false.
        DynamicObject[] srcRevcfmBills = BusinessDataServiceHelper.load("ar_revcfmbill", "hadwrittenoff", 
			new QFilter[]{ new QFilter("id", "in", srcBillIds)});
        for (DynamicObject srcBill : srcRevcfmBills) {
            srcBill.set("hadwrittenoff", Boolean.FALSE);
        }

        // The cleared flags are persisted before the valid operation runs on the same source ids.
        SaveServiceHelper.save(srcRevcfmBills);

        // If valid fails it throws, so the deletion of the flagged bills is never reached.
        valid(srcBillIds.toArray());
                // 删除
        OperationResult delResult = OperationServiceHelper.executeOperate("nocheckdel", "ar_revcfmbill",
				writtenBillIds.toArray(new Long[0]),OperateOption.create());
        if (!delResult.isSuccess()) {
            OperationHelper.assertResult(delResult);
        }
    }

    /**
     * Runs the valid operation on the given ids and turns an unsuccessful result into a
     * KDBizException carrying the result message. Any exception, including that one, is logged and
     * rethrown.
     */
    private void valid(Object[] pkIds) {
        try {
            OperationResult result = OperationServiceHelper.executeOperate("valid", "ar_revcfmbill", pkIds, OperateOption.create());
            LOGGER.info("valid result :" + result.isSuccess());
            if (!result.isSuccess()) {
                LOGGER.info("valid fail :" + result.getMessage());
                throw new KDBizException(ResManager.loadKDString("反审核失败, %s", "ValidOperationServiceHelper_0",
                        "fi-arapcommon", new Object[]{result.getMessage()}));
            }
        } catch (Exception e) {
            LOGGER.error("valid error :" + e);
            throw e;
        }
    }

    /**
     * Needs the entry collection loaded, which onPreparePropertys ensures by adding entry.
     */
    private void resetEntryInventoryCost(DynamicObject entity) {
        DynamicObjectCollection entryList = entity.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryList) {
            entry.set("e_inventorycost", BigDecimal.ZERO);
        }
    }
}
