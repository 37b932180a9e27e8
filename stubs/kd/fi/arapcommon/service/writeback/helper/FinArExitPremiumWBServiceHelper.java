// Replacement for the AR/AP library's premium lock write-back helper.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Holds a bill's premium back from settlement by locking it: the amount moves from unlocked to locked on the plan
 * rows (unplanlockamt / planlockedamt) and, separately, on the detail rows (e_unlockamt / e_lockedamt), last rows
 * first. The bill is changed in memory; the caller saves it.
 */
public class FinArExitPremiumWBServiceHelper {
    public static void occupy(DynamicObject finBill, BigDecimal amount) {
        shift(finBill.getDynamicObjectCollection("planentity"), "unplanlockamt", "planlockedamt", amount);
        shift(finBill.getDynamicObjectCollection("entry"), "e_unlockamt", "e_lockedamt", amount);
    }

    /** Undoes occupy: the amount moves back from locked to unlocked, last rows first. */
    public static void release(DynamicObject finBill, BigDecimal amount) {
        shift(finBill.getDynamicObjectCollection("planentity"), "planlockedamt", "unplanlockamt", amount);
        shift(finBill.getDynamicObjectCollection("entry"), "e_lockedamt", "e_unlockamt", amount);
    }

    /** Moves |amount| from field from to field to, each row giving at most what it holds, in the sign it holds. */
    private static void shift(DynamicObjectCollection rows, String from, String to, BigDecimal amount) {
        BigDecimal remain = amount.abs();
        for (int i = rows.size() - 1; i >= 0 && remain.signum() > 0; i--) {
            DynamicObject row = rows.get(i);
            BigDecimal available = row.getBigDecimal(from);
            BigDecimal take = remain.min(available.abs());
            BigDecimal moved = available.signum() < 0 ? take.negate() : take;
            row.set(from, available.subtract(moved));
            row.set(to, row.getBigDecimal(to).add(moved));
            remain = remain.subtract(take);
        }
    }
}
