// Stand-in for the platform's trading-tax fill-back operation: rebuilds each bill from its trading-tax records.
package kd.bos.ext.scmc.taxc.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractTradingTaxFilBackOp extends AbstractOperationServicePlugIn {
    private static final String ENTRY_KEY = "entry";

    /**
     * For each bill: keeps a copy as loaded, lets the subclass compute the fill-back from the bill's
     * trading-tax records, writes it onto the bill, hands both to executeFillBackExt and saves the bill.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject sourceBill = (DynamicObject) new CloneUtils(false, false).clone(bill);
            List<DynamicObject> records = Arrays.asList(BusinessDataServiceHelper.load("msbd_tradingtaxrecord", "id",
                    new QFilter[]{new QFilter("bizbillentity", "=", bill.getDataEntityType().getName()),
                            new QFilter("bizbillid", "=", bill.getPkValue())}));
            TaxcRecordFillBack fillBack = synchTaxAmount(bill, ENTRY_KEY, records);
            fillBack.applyTo(bill, ENTRY_KEY);
            executeFillBackExt(sourceBill, bill);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    protected abstract TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecord);

    /** Extension point after the fill-back is written; the base adds nothing. */
    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
    }
}
