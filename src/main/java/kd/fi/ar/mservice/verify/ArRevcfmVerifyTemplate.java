/*
 * Reverses verify records against the bills they name. unVerify passes the header reference and
 * each entry reference of every record to giveBack, which loads each bill once into a shared map
 * and moves the record's qty and amount from verified back to unverified on the matching row. Once
 * every record is handled, setVerifyStatus recomputes each touched bill's status, the bills are
 * saved, and the records are deleted.
 */
package kd.fi.ar.mservice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 收入确认单核销模板
 */
public class ArRevcfmVerifyTemplate extends AbstractVerifyTemplate {
    /**
     * Gives each record's verified qty and amount back to the bill rows it names (the header's billtype, billid and
     * billentryid, and each entry's e_billtype, e_billid and e_billentryid), resets those bills' verifystatus and deletes
     * the records. A bill that is not in the store is skipped.
     */
    @Override
    public void unVerify(DynamicObject[] verifyRecords) {
        // Keyed by billtype#billid and shared by all give-backs, so two references to one bill add
        // up on the same loaded object and are saved together.
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        for (DynamicObject record : verifyRecords) {
            // The header reference of the record.
            giveBack(bills, record.getString("billtype"), record.getLong("billid"), record.getLong("billentryid"),
                    record.getBigDecimal("verifyqty"), record.getBigDecimal("verifyamount"));
            // Each entry row is a further reference and is given back the same way as the header.
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                giveBack(bills, entry.getString("e_billtype"), entry.getLong("e_billid"), entry.getLong("e_billentryid"),
                        entry.getBigDecimal("e_verifyqty"), entry.getBigDecimal("e_verifyamount"));
            }
        }
        // Status is set only after all give-backs, because it depends on the final totals of every
        // row.
        bills.values().forEach(ArRevcfmVerifyTemplate::setVerifyStatus);
        // Bills are saved before the records are deleted.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));

        // Records are grouped by entity name so that each kind is deleted with one id filter.
        Map<String, List<Object>> recordIds = new LinkedHashMap<>(2);
        for (DynamicObject record : verifyRecords) {
            recordIds.computeIfAbsent(record.getDataEntityType().getName(), k -> new ArrayList<>(16)).add(record.getPkValue());
        }
        recordIds.forEach((entity, ids) -> DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray()));
    }

    private static void giveBack(Map<String, DynamicObject> bills, String billType, long billId, long entryId,
            BigDecimal qty, BigDecimal amount) {
        // A reference with no type or a zero id names no bill and is passed over.
        if (billType == null || billId == 0) {
            return;
        }
        // computeIfAbsent stores nothing when loadSingle returns null, so the map holds only
        // loaded bills and a missing bill is looked up again on each reference.
        DynamicObject bill = bills.computeIfAbsent(billType + "#" + billId,
                k -> BusinessDataServiceHelper.loadSingle(billId, billType, "verifystatus,entry"));
        if (bill == null) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            // Every row with this entry id takes the give-back; for example, verified qty 10 and
            // unverify qty 0 with qty 4 become 6 and 4.
            if (row.getLong("id") == entryId) {
                add(row, "e_verifiedqty", qty, true);
                add(row, "e_unverifyqty", qty, false);
                add(row, "e_verifiedamt", amount, true);
                add(row, "e_unverifyamt", amount, false);
            }
        }
    }

    /**
     * With negate true the value is subtracted, otherwise it is added.
     */
    private static void add(DynamicObject row, String field, BigDecimal value, boolean negate) {
        BigDecimal old = row.getBigDecimal(field);
        row.set(field, negate ? old.subtract(value) : old.add(value));
    }

    /** unverify when no row keeps a verified qty or amount, verified when no row has any left to verify, else partverify. */
    private static void setVerifyStatus(DynamicObject bill) {
        // For example, rows (verified 0, unverify 5) and (verified 3, unverify 0) set both flags,
        // which gives PARTVERIFY.
        boolean anyVerified = false;
        boolean anyUnverified = false;
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            anyVerified |= nonZero(row, "e_verifiedqty") || nonZero(row, "e_verifiedamt");
            anyUnverified |= nonZero(row, "e_unverifyqty") || nonZero(row, "e_unverifyamt");
        }
        ARVerifyStatusEnum status = !anyVerified ? ARVerifyStatusEnum.UNVERIFY
                : anyUnverified ? ARVerifyStatusEnum.PARTVERIFY : ARVerifyStatusEnum.VERIFIED;
        bill.set("verifystatus", status.getValue());
    }

    private static boolean nonZero(DynamicObject row, String field) {
        return row.getBigDecimal(field).signum() != 0;
    }
}
