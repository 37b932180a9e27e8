// Stand-in for the platform's trading-tax service: records in msbd_tradingtaxrecord, one pointer per record in msbd_tradingtaxpointer.
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TradingTaxServiceHelper {
    private static final String POINTER = "msbd_tradingtaxpointer";

    private TradingTaxServiceHelper() {
    }

    /** Saves the records and points the bill each one names (bizbillentity, bizbillid) at it. */
    public static void insertTaxcRecordsAndPointer(String taxRecordEntity, List<DynamicObject> records) {
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        List<DynamicObject> pointers = new ArrayList<>();
        for (DynamicObject record : records) {
            DynamicObject pointer = BusinessDataServiceHelper.newDynamicObject(POINTER);
            pointer.set("bizbillentity", record.getString("bizbillentity"));
            pointer.set("bizbillid", record.getLong("bizbillid"));
            pointer.set("taxrecordid", record.getLong("id"));
            pointers.add(pointer);
        }
        SaveServiceHelper.save(pointers.toArray(new DynamicObject[0]));
    }

    /** The pointers of those bills; the platform's entry-id narrowing is not needed here (callers pass null). */
    public static DynamicObject[] getTradingTaxPointer(String entityName, Set<Object> billIds, Set<Object> billEntryIds) {
        return BusinessDataServiceHelper.load(POINTER, "id",
                new QFilter[]{new QFilter("bizbillentity", "=", entityName), new QFilter("bizbillid", "in", billIds)});
    }

    /** Deletes the bills' records and their pointers. */
    public static void removeAllTaxRecords(String taxRecordEntity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            QFilter[] ofBill = new QFilter[]{new QFilter("bizbillentity", "=", bill.getDataEntityType().getName()),
                    new QFilter("bizbillid", "=", bill.getPkValue())};
            List<Object> recordIds = new ArrayList<>();
            for (DynamicObject pointer : BusinessDataServiceHelper.load(POINTER, "taxrecordid", ofBill)) {
                recordIds.add(pointer.getLong("taxrecordid"));
            }
            DeleteServiceHelper.delete(taxRecordEntity, new QFilter[]{new QFilter("id", "in", recordIds)});
            DeleteServiceHelper.delete(POINTER, ofBill);
        }
    }
}
