/*
 * Audits bad-debt loss bills (ar_baddebtlossbill). It loads their header, entry and plan fields
 * plus the settlement extension keys registered for the entity. Once the operation transaction
 * ends, it runs BaddebtLossAutoSettleService.autoSettle on each bill.
 */
package kd.fi.ar.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ar.mservice.BaddebtLossAutoSettleService;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;

/**
 * 坏账损失单审核
 */
public class BaddebtLossAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The bill objects later passed to autoSettle carry only loaded fields, so this list fixes
		// which amounts, source ids and plan data that service sees.
		List<String> lst = e.getFieldKeys();
		lst.add("org");
		lst.add("billno");
		lst.add("billstatus");
		lst.add("bizdate");
		lst.add("billtype");
		lst.add("sourcebillno");
		lst.add("sourcebilltype");
		lst.add("asstacttype");
		lst.add("asstact");
		lst.add("currency");
		lst.add("quotation");
		lst.add("exchangerate");
		lst.add("recamt");
		lst.add("unsettleamt");
		lst.add("baddebtcause");
		lst.add("baddebtamt");
		lst.add("baddebtlocamt");
		lst.add("remark");
		lst.add("sourcebillid");
		lst.add("basecurrency");
		
		// 坏账损失单分录
		lst.add("e_srcentryid");
		lst.add("e_material");
		lst.add("e_expenseitem");
		lst.add("e_baddebtcause");
		lst.add("e_baddebtamt");
		lst.add("e_baddebtlocamt");
		lst.add("e_unlockamt");
		lst.add("e_lockedamt");
		lst.add("e_unsettleamt");
		lst.add("e_settledamt");
		lst.add("e_remark");
		lst.add("e_profitcenter");
		lst.add("e_cprofitcenter");
		
		// 坏账损失单计划信息
		lst.add("p_srcplanentryid");
		lst.add("p_duedate");
		lst.add("p_settletype");
		lst.add("p_baddebtcause");
		lst.add("p_baddebtamt");
		lst.add("p_baddebtlocamt");
		lst.add("p_unlockamt");
		lst.add("p_lockedamt");
		lst.add("p_unsettleamt");
		lst.add("p_settledamt");
		lst.add("p_remark");
		lst.add("p_profitcenter");
		lst.add("p_cprofitcenter");
		
		// Extension keys registered for ar_baddebtlossbill are appended by their bill key, so
		// settlement extension fields are loaded too; an empty list adds nothing.
		List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_baddebtlossbill");
        keys.forEach(v ->lst.add(v.getBillKey()));
		
	}
	@Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // One service instance settles every bill in turn, each call with false. An exception on
        // one bill is not caught here, so bills after it in the batch are not settled.
        IAutoSettleService ausettle = new BaddebtLossAutoSettleService();
        for(DynamicObject info : e.getDataEntities()){
        	ausettle.autoSettle(info, false);	
        }
    }
}
