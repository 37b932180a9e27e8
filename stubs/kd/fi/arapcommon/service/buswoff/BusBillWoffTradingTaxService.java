// Replacement for the AR/AP library's reversal bill trading-tax service.
package kd.fi.arapcommon.service.buswoff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusBillWoffTradingTaxService {
    private static final Log logger = LogFactory.getLog(BusBillWoffTradingTaxService.class);
    private static final String TAX_RECORD = "msbd_tradingtaxrecord";
    private static final String[] TAX_AMOUNTS = {"tax", "deductibletax", "nondeductibletax"};

    /** The keys processWoffBillTradingTax reads. */
    public static void addTradingTaxFields(List<String> fieldKeys) {
        fieldKeys.addAll(Arrays.asList("isadjust", "billno", "entry.e_srcentryid"));
    }

    /**
     * For each entry of the reversal bills whose source entry (e_srcentryid, a row of the same bill type)
     * has trading-tax records, inserts copies with the tax amounts negated that point at this bill and entry.
     */
    public void processWoffBillTradingTax(DynamicObject[] woffBills, boolean isAudit) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject bill : woffBills) {
            String entity = bill.getDataEntityType().getName();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                long srcEntryId = entry.getLong("e_srcentryid");
                if (srcEntryId == 0L) {
                    continue;
                }
                DynamicObject[] srcRecords = BusinessDataServiceHelper.load(TAX_RECORD, "id", new QFilter[]{
                        new QFilter("bizbillentity", "=", entity), new QFilter("bizbillentryid", "=", srcEntryId)});
                for (DynamicObject srcRecord : srcRecords) {
                    records.add(negatedCopy(srcRecord, bill, entry.getLong("id"), i + 1));
                }
            }
        }
        if (!records.isEmpty()) {
            TradingTaxServiceHelper.insertTaxcRecordsAndPointer(TAX_RECORD, records);
        }
        logger.info("BusBillWoffTradingTaxService: {} negated trading-tax records inserted", records.size());
    }

    private DynamicObject negatedCopy(DynamicObject srcRecord, DynamicObject bill, long entryId, int entrySeq) {
        DynamicObject record = (DynamicObject) new CloneUtils(false, true).clone(srcRecord);
        record.set("billno", bill.getString("billno") + "_" + entrySeq);
        record.set("bizbillno", bill.getString("billno"));
        record.set("bizbillid", bill.getLong("id"));
        record.set("bizbillentryid", entryId);
        record.set("bizbillentryseq", entrySeq);
        for (DynamicObject taxEntry : record.getDynamicObjectCollection("tradingtaxrentry")) {
            taxEntry.set("bizbillentryid_e", entryId);
            taxEntry.set("bizbillentryseq_e", entrySeq);
            for (String key : TAX_AMOUNTS) {
                taxEntry.set(key, taxEntry.getBigDecimal(key).negate());
            }
        }
        return record;
    }
}
