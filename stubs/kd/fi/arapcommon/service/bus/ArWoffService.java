// Replacement for the AR/AP library's business bill write-off service.
package kd.fi.arapcommon.service.bus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.helper.PremiumConvertServiceHelper;

/**
 * 暂估应收冲回: for the entries of audited financial receivable bills that come from business bill (ar_busbill)
 * rows, one reversal business bill per financial bill and source business bill, with the financial entries'
 * amounts negated. initWoffDetailInfo collects the rows, genWoffBill saves, submits and audits the reversals.
 */
public class ArWoffService {
    private static final Log logger = LogFactory.getLog(ArWoffService.class);
    private static final String BUS_BILL = "ar_busbill";
    /** Fields of the reversed business row that the reversal row keeps. */
    private static final String[] KEPT_ROW_FIELDS = {"e_material", "e_measureunit", "e_baseunit", "e_expenseitem",
            "e_taxcode", "taxrateid", "e_taxrate"};
    /** Amounts of the financial entry that the reversal row takes negated. */
    private static final String[] NEGATED_FIELDS = {"e_quantity", "e_baseunitqty", "e_amount", "e_tax", "e_recamount",
            "e_localamt", "e_reclocalamt"};
    /** Header totals and the entry amounts they sum. */
    private static final String[][] HEAD_TOTALS = {{"amount", "e_amount"}, {"tax", "e_tax"},
            {"recamount", "e_recamount"}, {"localamt", "e_localamt"}, {"reclocalamt", "e_reclocalamt"}};

    /** The rows to reverse, by "financial bill id_business bill id". */
    private final Map<String, WoffDetail> details = new LinkedHashMap<>();

    /** One reversal bill to be: its financial bill, its business bill and {financial entry, business row} pairs. */
    private static class WoffDetail {
        private final DynamicObject finBill;
        private final DynamicObject busBill;
        private final List<DynamicObject[]> rows = new ArrayList<>();

        WoffDetail(DynamicObject finBill, DynamicObject busBill) {
            this.finBill = finBill;
            this.busBill = busBill;
        }
    }

    /** Prepares the rows to reverse and returns the ids of their business bills (empty when there are none). */
    public Set<Long> initWoffDetailInfo(DynamicObject[] finBills) {
        details.clear();
        Set<Long> srcEntryIds = new LinkedHashSet<>();
        for (DynamicObject finBill : finBills) {
            if (BUS_BILL.equals(finBill.getString("sourcebilltype"))) {
                for (DynamicObject entry : finBill.getDynamicObjectCollection("entry")) {
                    if (entry.getLong("e_srcentryid") != 0L) {
                        srcEntryIds.add(entry.getLong("e_srcentryid"));
                    }
                }
            }
        }
        Set<Long> busBillIds = new LinkedHashSet<>();
        if (srcEntryIds.isEmpty()) {
            return busBillIds;
        }
        Map<Long, DynamicObject[]> busRows = new HashMap<>();
        for (DynamicObject busBill : BusinessDataServiceHelper.load(BUS_BILL, "id",
                new QFilter[]{new QFilter("entry.id", "in", srcEntryIds)})) {
            for (DynamicObject row : busBill.getDynamicObjectCollection("entry")) {
                busRows.put(row.getLong("id"), new DynamicObject[]{busBill, row});
            }
        }
        for (DynamicObject finBill : finBills) {
            if (!BUS_BILL.equals(finBill.getString("sourcebilltype"))) {
                continue;
            }
            for (DynamicObject entry : finBill.getDynamicObjectCollection("entry")) {
                DynamicObject[] busRow = busRows.get(entry.getLong("e_srcentryid"));
                if (busRow != null) {
                    busBillIds.add(busRow[0].getLong("id"));
                    details.computeIfAbsent(finBill.getLong("id") + "_" + busRow[0].getLong("id"),
                            k -> new WoffDetail(finBill, busRow[0])).rows.add(new DynamicObject[]{entry, busRow[1]});
                }
            }
        }
        return busBillIds;
    }

    /** Saves the reversal business bills of the prepared rows, then submits and audits them. */
    public void genWoffBill() {
        List<DynamicObject> woffBills = new ArrayList<>(details.size());
        for (WoffDetail detail : details.values()) {
            woffBills.add(buildWoffBill(detail));
        }
        if (woffBills.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(woffBills.toArray(new DynamicObject[0]));
        Object[] pks = woffBills.stream().map(DynamicObject::getPkValue).toArray();
        logger.info("ArWoffService.genWoffBill reversal business bills {}", woffBills.size());
        for (String opKey : new String[]{"submit", "audit"}) {
            OperationHelper.assertResult(OperationServiceHelper.executeOperate(opKey, BUS_BILL, pks, OperateOption.create()));
        }
    }

    /**
     * The business bill's header with the write-off marks and the financial bill's business and book dates (so
     * the period check of its audit sees the date it is booked on); one row per financial entry.
     */
    private DynamicObject buildWoffBill(WoffDetail detail) {
        DynamicObject finBill = detail.finBill;
        DynamicObject busBill = detail.busBill;
        DynamicObject woffBill = PremiumConvertServiceHelper.copyHeader(busBill);
        woffBill.set("bizdate", finBill.getDate("bizdate"));
        woffBill.set("bookdate", finBill.getDate("bookdate"));
        woffBill.set("writeoffbusiness", Boolean.TRUE);
        woffBill.set("isadjust", Boolean.TRUE);
        woffBill.set("srcfinbillid", finBill.getLong("id"));
        woffBill.set("sourcebilltype", BUS_BILL);
        woffBill.set("sourcebillid", busBill.getLong("id"));
        DynamicObjectCollection entries = woffBill.getDynamicObjectCollection("entry");
        for (DynamicObject[] pair : detail.rows) {
            DynamicObject row = entries.addNew();
            for (String key : KEPT_ROW_FIELDS) {
                row.set(key, pair[1].get(key));
            }
            for (String key : NEGATED_FIELDS) {
                row.set(key, pair[0].getBigDecimal(key).negate());
            }
            row.set("e_srcid", busBill.getLong("id"));
            row.set("e_srcentryid", pair[1].getLong("id"));
        }
        for (String[] total : HEAD_TOTALS) {
            woffBill.set(total[0], sum(entries, total[1]));
        }
        return woffBill;
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String key) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(key));
        }
        return total;
    }
}
