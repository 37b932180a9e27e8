package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 结算服务工具
 */
public class SettleServiceHelper {
    private static final Log logger = LogFactory.getLog(SettleServiceHelper.class);

    /** The collection key of detail rows; plan rows are under {@link #PLAN_ENTRY}. */
    public static final String ENTRY = "entry";
    public static final String PLAN_ENTRY = "planentity";

    /** Settle model (the org's ar_003) -> the pre-receipt bills (ar_receivedbill) the bills can settle against by core bill. */
    public static Map<String, Set<Long>> getRecedBillIdsByCoreBill(List<DynamicObject> finArBills,
            Map<Long, Map<String, Object>> orgIdToParams) {
        return getAsstBillIdsByModel("ar_receivedbill", finArBills, orgIdToParams);
    }

    /** Settle model (the org's ar_003) -> the collection bills (cas_recbill) the bills can settle against by core bill. */
    public static Map<String, Set<Long>> getRecBillIdsByCoreBill(List<DynamicObject> finArBills,
            Map<Long, Map<String, Object>> orgIdToParams) {
        return getAsstBillIdsByModel("cas_recbill", finArBills, orgIdToParams);
    }

    /** Groups the bills by their org's settle model, leaving out bills of orgs without parameters. */
    private static Map<String, Set<Long>> getAsstBillIdsByModel(String asstEntity, List<DynamicObject> finArBills,
            Map<Long, Map<String, Object>> orgIdToParams) {
        Map<String, List<DynamicObject>> billsByModel = new HashMap<>(4);
        for (DynamicObject bill : finArBills) {
            Map<String, Object> params = orgIdToParams.get(bill.getLong("org.id"));
            if (params != null) {
                billsByModel.computeIfAbsent((String) params.get("ar_003"), k -> new ArrayList<>()).add(bill);
            }
        }
        Map<String, Set<Long>> result = new HashMap<>(billsByModel.size());
        billsByModel.forEach((model, bills) -> result.put(model, getAsstBillIdsByCoreBill(asstEntity, bills)));
        return result;
    }

    /**
     * The ids of the asstEntity bills (ar_receivedbill, cas_recbill) with an entry row that carries one of the
     * bills' core bill numbers (e_corebillno) for the same customer (asstact) and still has an unsettled amount
     * (e_unsettledamt).
     */
    public static Set<Long> getAsstBillIdsByCoreBill(String asstEntity, List<DynamicObject> finArBills) {
        Set<String> customerCoreBills = new HashSet<>();
        Set<String> coreBillNos = new HashSet<>();
        for (DynamicObject bill : finArBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                String coreBillNo = row.getString("e_corebillno");
                if (StringUtils.isNotEmpty(coreBillNo)) {
                    coreBillNos.add(coreBillNo);
                    customerCoreBills.add(bill.getLong("asstact.id") + "|" + coreBillNo);
                }
            }
        }
        Set<Long> asstBillIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(asstEntity,
                "id,asstact,entry.e_corebillno as corebillno,entry.e_unsettledamt as unsettledamt",
                new QFilter[] {new QFilter("entry.e_corebillno", "in", coreBillNos)})) {
            BigDecimal unsettled = row.getBigDecimal("unsettledamt");
            if (unsettled.signum() != 0
                    && customerCoreBills.contains(row.getLong("asstact") + "|" + row.getString("corebillno"))) {
                asstBillIds.add(row.getLong("id"));
            }
        }
        return asstBillIds;
    }

    /**
     * The settlement core: settles up to amount between row mainEntryId of mainBill and row asstEntryId
     * of asstBill as {@link #settleRows} does, and writes one ar_settlerecord (billstatus C) for it, carrying
     * the main bill's settlement extension fields (a field of the main row, else of its header).
     *
     * @return the settled amount with the main row's sign; zero when nothing was settled (then no record)
     */
    public static BigDecimal settle(DynamicObject mainBill, String mainEntryKey, long mainEntryId,
            DynamicObject asstBill, String asstEntryKey, long asstEntryId, BigDecimal amount,
            String settleRelation, String settleType) {
        BigDecimal mainAmt = settleRows(mainBill, mainEntryKey, mainEntryId, asstBill, asstEntryKey, asstEntryId, amount);
        if (mainAmt.signum() == 0) {
            return mainAmt;
        }
        DynamicObject mainRow = findRow(mainBill, mainEntryKey, mainEntryId);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_settlerecord");
        record.set("settlerelation", settleRelation);
        record.set("mainbilltype", entityOf(mainBill));
        record.set("mainbillid", mainBill.getPkValue());
        record.set("mainbillentryid", mainEntryId);
        record.set("asstbilltype", entityOf(asstBill));
        record.set("asstbillid", asstBill.getPkValue());
        record.set("asstbillentryid", asstEntryId);
        record.set("settleamt", mainAmt);
        record.set("settletype", settleType);
        record.set("org", mainBill.get("org"));
        record.set("billstatus", "C");
        // 结算记录扩展字段：分录上有该字段取分录值，否则取单头值
        for (SettleRecordExtDataListKeyVO key : SettleExtDataLoader.loadSettleRecordExtListKeys(entityOf(mainBill))) {
            DynamicObject source = mainRow.containsProperty(key.getBillKey()) ? mainRow : mainBill;
            record.set(key.getSettleKey(), source.get(key.getBillKey()));
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        return mainAmt;
    }

    /**
     * Settles up to amount between row mainEntryId of mainBill and row asstEntryId of asstBill (rows of
     * ENTRY or PLAN_ENTRY), never more than either row has unsettled, and writes no settle record: on its
     * own it serves plan rows that follow a settlement already recorded on the detail rows. Each row moves
     * the amount, with the sign of its own unsettled amount, from unsettled to settled; each header's
     * unsettled amount becomes the sum of its detail rows and its settlestatus follows. Both bills
     * are changed in place and saved, so a caller settling several rows of one bill passes the same loaded
     * object each time.
     *
     * @return the settled amount with the main row's sign; zero when a row is missing or either row has
     *         nothing left to settle, in which case nothing is changed
     */
    public static BigDecimal settleRows(DynamicObject mainBill, String mainEntryKey, long mainEntryId,
            DynamicObject asstBill, String asstEntryKey, long asstEntryId, BigDecimal amount) {
        DynamicObject mainRow = findRow(mainBill, mainEntryKey, mainEntryId);
        DynamicObject asstRow = findRow(asstBill, asstEntryKey, asstEntryId);
        if (mainRow == null || asstRow == null || amount == null) {
            return BigDecimal.ZERO;
        }
        String[] mainFields = rowFields(entityOf(mainBill), mainEntryKey);
        String[] asstFields = rowFields(entityOf(asstBill), asstEntryKey);
        BigDecimal mainUnsettled = mainRow.getBigDecimal(mainFields[0]);
        BigDecimal asstUnsettled = asstRow.getBigDecimal(asstFields[0]);
        BigDecimal settleAmt = amount.abs().min(mainUnsettled.abs()).min(asstUnsettled.abs());
        if (settleAmt.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal mainAmt = mainUnsettled.signum() < 0 ? settleAmt.negate() : settleAmt;
        BigDecimal asstAmt = asstUnsettled.signum() < 0 ? settleAmt.negate() : settleAmt;
        moveToSettled(mainBill, mainRow, mainFields, mainAmt);
        moveToSettled(asstBill, asstRow, asstFields, asstAmt);
        SaveServiceHelper.save(new DynamicObject[] {mainBill, asstBill});
        logger.info("settled {} between {} {} row {} and {} {} row {}", mainAmt, entityOf(mainBill),
                mainBill.getPkValue(), mainEntryId, entityOf(asstBill), asstBill.getPkValue(), asstEntryId);
        return mainAmt;
    }

    /**
     * Makes the bill's other row set follow a settlement of amount on its entryKey rows (a pre-receipt, collection or
     * core-bill settlement, which has no counterpart for the other set): the amount moves from unsettled to settled
     * on the other collection's rows in order, each giving at most what it has unsettled. No settle record; the
     * bill is saved.
     */
    public static void followRows(DynamicObject bill, String entryKey, BigDecimal amount) {
        String otherKey = ENTRY.equals(entryKey) ? PLAN_ENTRY : ENTRY;
        String[] fields = rowFields(entityOf(bill), otherKey);
        BigDecimal remain = amount.abs();
        for (DynamicObject row : bill.getDynamicObjectCollection(otherKey)) {
            BigDecimal unsettled = row.getBigDecimal(fields[0]);
            BigDecimal take = remain.min(unsettled.abs());
            if (take.signum() > 0) {
                moveToSettled(bill, row, fields, unsettled.signum() < 0 ? take.negate() : take);
                remain = remain.subtract(take);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /** Moves amt on the row; the header's unsettled amount and settlestatus follow the detail rows. */
    private static void moveToSettled(DynamicObject bill, DynamicObject row, String[] fields, BigDecimal amt) {
        row.set(fields[0], row.getBigDecimal(fields[0]).subtract(amt));
        row.set(fields[1], row.getBigDecimal(fields[1]).add(amt));
        String[] detailFields = rowFields(entityOf(bill), ENTRY);
        BigDecimal unsettled = BigDecimal.ZERO;
        BigDecimal settled = BigDecimal.ZERO;
        for (DynamicObject r : bill.getDynamicObjectCollection(ENTRY)) {
            unsettled = unsettled.add(r.getBigDecimal(detailFields[0]));
            settled = settled.add(r.getBigDecimal(detailFields[1]));
        }
        bill.set("ar_baddebtlossbill".equals(entityOf(bill)) ? "unsettleamt" : "unsettleamount", unsettled);
        ARSettleStatusEnum status = unsettled.signum() == 0 ? ARSettleStatusEnum.SETTLED
                : settled.signum() == 0 ? ARSettleStatusEnum.UNSETTLE : ARSettleStatusEnum.PARTSETTLE;
        bill.set("settlestatus", status.getValue());
    }

    /** The unsettled and settled fields of a bill's detail or plan rows. */
    private static String[] rowFields(String entity, String entryKey) {
        if (PLAN_ENTRY.equals(entryKey)) {
            return "ar_baddebtlossbill".equals(entity) ? new String[] {"p_unsettleamt", "p_settledamt"}
                    : new String[] {"unplansettleamt", "plansettledamt"};
        }
        // 收款单、预收款单分录的未结算金额字段为 e_unsettledamt
        return "cas_recbill".equals(entity) || "ar_receivedbill".equals(entity)
                ? new String[] {"e_unsettledamt", "e_settledamt"} : new String[] {"e_unsettleamt", "e_settledamt"};
    }

    private static DynamicObject findRow(DynamicObject bill, String entryKey, long entryId) {
        return bill.getDynamicObjectCollection(entryKey).stream().filter(r -> r.getLong("id") == entryId)
                .findFirst().orElse(null);
    }

    private static String entityOf(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }
}
