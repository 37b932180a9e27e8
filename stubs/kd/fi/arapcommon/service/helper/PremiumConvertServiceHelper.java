// Replacement for the AR/AP library's premium push-down helper.
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.service.writeback.helper.FinArExitPremiumWBServiceHelper;

public class PremiumConvertServiceHelper {
    private static final Log logger = LogFactory.getLog(PremiumConvertServiceHelper.class);
    /** Header fields a bill made from another one does not take over: its number, state and booking. */
    private static final String[] UNCOPIED_HEADER_FIELDS = {"billno", "billstatus", "bookdate", "auditor", "auditdate"};

    /**
     * 质保金下推: for each bill a new saved bill of the entity (billstatus A) for minus its premium amount: the
     * header copied, ispremium true, the bill as its source, and an entry row and a plan row against each source row
     * that holds the premium back (last rows first, as the premium lock takes it), all unsettled and unlocked.
     */
    public static void pushAndSave(Map<Long, DynamicObject> billsById, String entity) {
        List<DynamicObject> premBills = new ArrayList<>(billsById.size());
        for (DynamicObject bill : billsById.values()) {
            BigDecimal amount = bill.getBigDecimal("premiumamt").negate();
            BigDecimal localAmt = localAmount(bill, amount);
            DynamicObject premBill = copyHeader(bill);
            premBill.set("ispremium", Boolean.TRUE);
            premBill.set("premiumamt", BigDecimal.ZERO);
            premBill.set("sourcebilltype", entity);
            premBill.set("sourcebillid", bill.getLong("id"));
            premBill.set("settlestatus", ARSettleStatusEnum.UNSETTLE.getValue());
            premBill.set("amount", amount);
            premBill.set("tax", BigDecimal.ZERO);
            premBill.set("recamount", amount);
            premBill.set("localamt", localAmt);
            premBill.set("reclocalamt", localAmt);
            premBill.set("unsettleamount", amount);
            premBill.set("unsettlelocalamt", localAmt);

            // the parts held back on the source rows, each with the premium bill's sign
            BigDecimal sign = BigDecimal.valueOf(amount.signum());
            DynamicObjectCollection srcEntries = bill.getDynamicObjectCollection("entry");
            BigDecimal[] entryParts = FinArExitPremiumWBServiceHelper.heldParts(srcEntries, "e_recamount", amount);
            for (int i = 0; i < srcEntries.size(); i++) {
                if (entryParts[i].signum() == 0) {
                    continue;
                }
                DynamicObject srcEntry = srcEntries.get(i);
                BigDecimal part = entryParts[i].multiply(sign);
                BigDecimal partLocal = localAmount(bill, part);
                DynamicObject entry = premBill.getDynamicObjectCollection("entry").addNew();
                entry.set("e_material", srcEntry.get("e_material"));
                entry.set("e_expenseitem", srcEntry.get("e_expenseitem"));
                entry.set("e_srcid", bill.getLong("id"));
                entry.set("e_srcentryid", srcEntry.getLong("id"));
                entry.set("e_amount", part);
                entry.set("e_tax", BigDecimal.ZERO);
                entry.set("e_recamount", part);
                entry.set("e_localamt", partLocal);
                entry.set("e_reclocalamt", partLocal);
                entry.set("e_unsettleamt", part);
                entry.set("e_settledamt", BigDecimal.ZERO);
                entry.set("e_unlockamt", part);
                entry.set("e_lockedamt", BigDecimal.ZERO);
            }

            DynamicObjectCollection srcPlans = bill.getDynamicObjectCollection("planentity");
            BigDecimal[] planParts = FinArExitPremiumWBServiceHelper.heldParts(srcPlans, "planpricetax", amount);
            for (int i = 0; i < srcPlans.size(); i++) {
                if (planParts[i].signum() == 0) {
                    continue;
                }
                BigDecimal part = planParts[i].multiply(sign);
                BigDecimal partLocal = localAmount(bill, part);
                DynamicObject plan = premBill.getDynamicObjectCollection("planentity").addNew();
                plan.set("planduedate", bill.getDate("duedate"));
                plan.set("p_recrate", part.multiply(new BigDecimal(100)).divide(amount, 2, RoundingMode.HALF_UP));
                plan.set("p_sourcebillid", bill.getLong("id"));
                plan.set("p_sourcebillentryid", srcPlans.get(i).getLong("id"));
                plan.set("planpricetax", part);
                plan.set("planpricetaxloc", partLocal);
                plan.set("unplansettleamt", part);
                plan.set("unplansettlelocamt", partLocal);
                plan.set("plansettledamt", BigDecimal.ZERO);
                plan.set("plansettledlocamt", BigDecimal.ZERO);
                plan.set("unplanlockamt", part);
                plan.set("planlockedamt", BigDecimal.ZERO);
            }
            premBills.add(premBill);
        }
        SaveServiceHelper.save(premBills.toArray(new DynamicObject[0]));
        logger.info("PremiumConvertServiceHelper.pushAndSave premium bills of {}", billsById.keySet());
    }

    /**
     * A new unsaved bill of the same entity holding the bill's header fields (no entries, number, status or book
     * date): the start of a bill made from another one, here and in the business bill write-off.
     */
    public static DynamicObject copyHeader(DynamicObject bill) {
        DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(bill);
        copy.getValues().values().removeIf(value -> value instanceof DynamicObjectCollection);
        for (String key : UNCOPIED_HEADER_FIELDS) {
            copy.getValues().remove(key);
        }
        copy.set("billstatus", "A");
        return copy;
    }

    /**
     * The amount in the base currency: quotation "1" divides by the rate, else multiplies (a zero or missing rate
     * counts as 1); base precision.
     */
    private static BigDecimal localAmount(DynamicObject bill, BigDecimal amount) {
        int precision = bill.getInt("basecurrency.amtprecision");
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        rate = rate.signum() == 0 ? BigDecimal.ONE : rate;
        if ("1".equals(bill.getString("quotation"))) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
