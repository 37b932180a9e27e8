package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收与收款/预收按核心单据自动结算服务: each detail row of a financial receivable that carries a core bill
 * number (e_corebillno) settles against the entry rows of the same customer's (asstact) pre-receipt or
 * collection bills that carry the same number, in their order, as much as both rows have unsettled. The part of
 * a row that is locked (e_lockedamt, the premium held back during the audit) does not settle. The plan rows follow.
 */
public class ArReceiveAutoSettleService implements IAutoSettleService {
    private static final String[] ASST_ENTITIES = {"ar_receivedbill", "cas_recbill"};

    /** Settles the bill by core bill against every pre-receipt bill, then every collection bill, that carries its core bills. */
    @Override
    public void autoSettle(DynamicObject bill, boolean flag) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setOnlyByCoreBill(true);
        for (String asstEntity : ASST_ENTITIES) {
            Set<Long> asstBillIds = SettleServiceHelper.getAsstBillIdsByCoreBill(asstEntity, Collections.singletonList(bill));
            if (!asstBillIds.isEmpty()) {
                batchAutoSettle(Collections.singleton(bill.getLong("id")), asstEntity, asstBillIds, scheme);
            }
        }
    }

    @Override
    public void batchAutoSettle(Set<Long> mainBillIds, String asstEntity, Set<Long> asstBillIds, SettleSchemeVO scheme) {
        DynamicObject[] asstBills = BusinessDataServiceHelper.load(asstEntity, "id,asstact,entry.id,e_corebillno,e_unsettledamt",
                new QFilter[] {new QFilter("id", "in", asstBillIds)});
        DynamicObject[] mainBills = BusinessDataServiceHelper.load("ar_finarbill",
                "id,org,asstact,entry.id,e_corebillno,e_unsettleamt,e_lockedamt", new QFilter[] {new QFilter("id", "in", mainBillIds)});
        for (DynamicObject mainBill : mainBills) {
            for (DynamicObject row : mainBill.getDynamicObjectCollection(SettleServiceHelper.ENTRY)) {
                String coreBillNo = row.getString("e_corebillno");
                if (StringUtils.isEmpty(coreBillNo)) {
                    continue;
                }
                BigDecimal left = row.getBigDecimal("e_unsettleamt").abs().subtract(row.getBigDecimal("e_lockedamt").abs());
                for (DynamicObject asstBill : asstBills) {
                    if (mainBill.getLong("asstact.id") != asstBill.getLong("asstact.id")) {
                        continue;
                    }
                    for (DynamicObject asstRow : asstBill.getDynamicObjectCollection(SettleServiceHelper.ENTRY)) {
                        if (left.signum() > 0 && coreBillNo.equals(asstRow.getString("e_corebillno"))) {
                            BigDecimal settled = SettleServiceHelper.settle(mainBill, SettleServiceHelper.ENTRY,
                                    row.getLong("id"), asstBill, SettleServiceHelper.ENTRY, asstRow.getLong("id"), left,
                                    SettleRelationEnum.RECSETTLE.getValue(), SettleTypeEnum.AUTO.getValue()).abs();
                            SettleServiceHelper.followRows(mainBill, SettleServiceHelper.ENTRY, settled);
                            left = left.subtract(settled);
                        }
                    }
                }
            }
        }
    }
}
