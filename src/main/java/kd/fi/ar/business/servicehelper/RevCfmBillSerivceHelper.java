/*
 * Builds revenue confirmation bills from financial receivables. It collects the orgs of the given
 * bills, asks ar_appparam which of those orgs have genrevcfm turned on, then copies the head
 * fields of each qualifying bill, and one row per entry, into a new ar_revcfmbill. Every bill
 * created in one call is saved by a single save.
 */
package kd.fi.ar.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;

/**
 * 收入确认单生成服务
 */
public class RevCfmBillSerivceHelper {
    private static final Log logger = LogFactory.getLog(RevCfmBillSerivceHelper.class);
    /**
     * There is one shared instance; the instance itself holds no fields, so getInstance can hand
     * the same object to every caller.
     */
    private static final RevCfmBillSerivceHelper INSTANCE = new RevCfmBillSerivceHelper();

    public static RevCfmBillSerivceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 财务应收单生成收入确认单: a saved ar_revcfmbill, unverified, for each bill that is neither a premium nor
     * an adjustment bill, when its org's parameter genrevcfm (ar_appparam) is on; one row per bill entry.
     */
    public void genRevCfmBill(DynamicObject[] finArBills) {
        // Using a set means an org that has many bills appears only once in the parameter query.
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject bill : finArBills) {
            orgIds.add(bill.getLong("org.id"));
        }
        Set<Long> genOrgIds = new HashSet<>();
        for (DynamicObject param : QueryServiceHelper.query("ar_appparam", "org,genrevcfm",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("genrevcfm", "=", Boolean.TRUE)})) {
            genOrgIds.add(param.getLong("org"));
        }
        List<DynamicObject> revCfmBills = new ArrayList<>();
        for (DynamicObject bill : finArBills) {
            // An org with no ar_appparam row, or with genrevcfm off, is absent from genOrgIds, so
            // its bills are skipped just like premium bills and bills of the ARFIN_BORROW type.
            if (!genOrgIds.contains(bill.getLong("org.id")) || bill.getBoolean("ispremium")
                    || BillTypeConsts.ARFIN_BORROW.equals(bill.getLong("billtype.id"))) {
                continue;
            }
            DynamicObject revCfmBill = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");
            revCfmBill.set("billstatus", "A");
            revCfmBill.set("org", bill.get("org"));
            revCfmBill.set("asstacttype", bill.get("asstacttype"));
            revCfmBill.set("asstact", bill.get("asstact"));
            revCfmBill.set("currency", bill.get("currency"));
            revCfmBill.set("bizdate", bill.getDate("bizdate"));
            revCfmBill.set("sourcebilltype", "ar_finarbill");
            // sourcebilltype and sourcebillid tie the new bill back to its receivable by id.
            revCfmBill.set("sourcebillid", bill.getLong("id"));
            revCfmBill.set("verifystatus", ARVerifyStatusEnum.UNVERIFY.getValue());
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                DynamicObject row = revCfmBill.getDynamicObjectCollection("entry").addNew();
                row.set("e_material", entry.get("e_material"));
                row.set("e_quantity", entry.getBigDecimal("e_quantity"));
                row.set("e_amount", entry.getBigDecimal("e_amount"));
                row.set("e_tax", entry.getBigDecimal("e_tax"));
                // The receivable's e_recamount becomes the row's e_pricetaxtotal, and e_srcentryid
                // keeps the source entry id so each row can be traced to the entry it came from.
                row.set("e_pricetaxtotal", entry.getBigDecimal("e_recamount"));
                row.set("e_srcentryid", entry.getLong("id"));
            }
            revCfmBills.add(revCfmBill);
        }
        // When no bill qualifies, nothing is saved and nothing is logged.
        if (!revCfmBills.isEmpty()) {
            SaveServiceHelper.save(revCfmBills.toArray(new DynamicObject[0]));
            logger.info("RevCfmBillSerivceHelper.genRevCfmBill {} revenue confirmation bills", revCfmBills.size());
        }
    }
}
