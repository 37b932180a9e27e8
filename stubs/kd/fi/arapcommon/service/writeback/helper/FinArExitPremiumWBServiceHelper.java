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
        BigDecimal[] takes = heldParts(rows, from, amount);
        for (int i = 0; i < rows.size(); i++) {
            if (takes[i].signum() == 0) {
                continue;
            }
            DynamicObject row = rows.get(i);
            BigDecimal available = row.getBigDecimal(from);
            BigDecimal moved = available.signum() < 0 ? takes[i].negate() : takes[i];
            row.set(from, available.subtract(moved));
            row.set(to, row.getBigDecimal(to).add(moved));
        }
    }

    /**
     * How much of |amount| each row holds back, per row in order: last rows first, each row taking at most the size
     * of its field, 0 for the rows the amount does not reach. The lock and the premium push-down share this rule.
     */
    public static BigDecimal[] heldParts(DynamicObjectCollection rows, String field, BigDecimal amount) {
        BigDecimal[] parts = new BigDecimal[rows.size()];
        BigDecimal remain = amount.abs();
        for (int i = rows.size() - 1; i >= 0; i--) {
            parts[i] = remain.min(rows.get(i).getBigDecimal(field).abs());
            remain = remain.subtract(parts[i]);
        }
        return parts;
    }
}
