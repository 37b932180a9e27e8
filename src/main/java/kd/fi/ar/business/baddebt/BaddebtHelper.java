/*
 * Clears the reversed flag on bad-debt reserve bills whose source business bills are no longer the
 * source of any ar_busbill. It finds the ar_busbill rows that still point back at the given ids,
 * removes those ids from the input, and then loads, updates and saves the reserve bills of the ids
 * that remain, all inside one separate transaction.
 */
package kd.fi.ar.business.baddebt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 坏账计提单处理
 */
public class BaddebtHelper {
    private static final Log logger = LogFactory.getLog(BaddebtHelper.class);

    /**
     * The reserve bills of those source business bills that no remaining ar_busbill reverses any more are
     * marked not reversed. Runs in its own transaction; a failure rolls it back and is only logged.
     */
    public static void disposeReserveBill(List<Long> srcBusBillIds) {
        // requiresNew opens a transaction of its own for this work, and the try-with-resources
        // closes the handle when the block ends, whether it succeeded or failed.
        try (TXHandle tx = TX.requiresNew("disposeReserveBill")) {
            try {
                Set<Long> stillReversed = new HashSet<>();
                for (DynamicObject reversal : QueryServiceHelper.query("ar_busbill", "id,sourcebillid", new QFilter[]{
                        new QFilter("sourcebilltype", "=", "ar_busbill"), new QFilter("sourcebillid", "in", srcBusBillIds)})) {
                    stillReversed.add(reversal.getLong("sourcebillid"));
                }
                // Example: for input ids {1, 2, 3}, where only 2 is still the source of an
                // ar_busbill, freed becomes {1, 3}. Copying the input into a set also drops any
                // duplicate ids.
                Set<Long> freed = new HashSet<>(srcBusBillIds);
                freed.removeAll(stillReversed);
                DynamicObject[] reserveBills = BusinessDataServiceHelper.load("ar_baddebtreservebill", "id,isreversed",
                        new QFilter[]{new QFilter("sourcebillid", "in", freed)});
                for (DynamicObject reserveBill : reserveBills) {
                    reserveBill.set("isreversed", false);
                }
                SaveServiceHelper.save(reserveBills);
            } catch (Exception e) {
                // The rollback is marked before logging, and the exception is not rethrown.
                tx.markRollback();
                logger.error("disposeReserveBill: " + e.getMessage(), e);
            }
        }
    }
}
