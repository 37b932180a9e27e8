/*
 * When the operation's transaction ends, removes the trading-tax records of each bill in the
 * batch, but only for ar_finarbill and ar_busbill entities. Each bill is first checked for tax
 * pointers, and bills without any skip the removal call. A failure on one bill is logged and the
 * loop continues, so one failing bill does not stop removal for the rest.
 */
package kd.fi.ar.opplugin.taxc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FinArTradingTaxDeleteOp extends AbstractOperationServicePlugIn  {
    private static final Log LOGGER = LogFactory.getLog(FinArTradingTaxDeleteOp.class);

    private static final String ENTITY_FINARBILL = "ar_finarbill";
    private static final String ENTITY_ARBUSBILL = "ar_busbill";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 遍历所有单据，删除交易税金记录
        for (DynamicObject billObj : dataEntities) {
            // Exceptions are caught per bill, so they are logged instead of propagating out of the
            // operation.
            try {
                deleteTradingTaxForBill(billObj);
            } catch (Exception ex) {
                LOGGER.error("删除交易税金记录失败，单据ID: " + billObj.getLong("id"), ex);
            }
        }

    }

    /**
     * 为单个单据删除交易税金记录
     * 直接使用传入的单据对象，只删除该单据对应的税金记录
     * @param billObj 单据对象
     */
    private void deleteTradingTaxForBill(DynamicObject billObj) {
        // 1. 直接从billObj获取entityName
        String entityName = billObj.getDataEntityType().getName();
        // The entity name decides support, so the same plugin serves both bill types and ignores
        // any other entity.
        Long billId = billObj.getLong("id");

        // 2. 判断单据类型
        if (!ENTITY_FINARBILL.equals(entityName) && !ENTITY_ARBUSBILL.equals(entityName)) {
            LOGGER.info("单据类型不支持删除税金记录，跳过。实体标识: " + entityName);
            return;
        }

        // 3. 查询交易税金记录（通过ID查询）
        Set<Object> billIds = new HashSet<>();
        // The pointer query takes a set of ids; here it always holds only this bill's id.
        billIds.add(billId);

        if (!hasTradingTaxRecords(entityName, billIds)) {
            LOGGER.info("单据无交易税金记录，跳过删除。单据ID: " + billId);
            return;
        }

        // 4. 删除交易税金记录（直接使用传入的billObj对象）
        DynamicObject[] billsToDelete = new DynamicObject[]{billObj};

        // Removal receives a one-element array, matching the single-bill pointer check above.
        TradingTaxServiceHelper.removeAllTaxRecords("msbd_tradingtaxrecord", billsToDelete);
        LOGGER.info("交易税金记录删除完成。单据ID: " + billId);
    }



    /**
     * 检查是否存在交易税金记录
     */
    private boolean hasTradingTaxRecords(String entityName, Set<Object> billIds) {
        // Any non-empty pointer array counts as having records, and a null result counts as none.
        DynamicObject[] taxPointers = TradingTaxServiceHelper.getTradingTaxPointer(entityName, billIds, null);
        return taxPointers != null && taxPointers.length > 0;
    }

}
