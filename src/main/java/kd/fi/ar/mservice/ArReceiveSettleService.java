package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.match.ISettleMatchService;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收收款结算服务
 */
public class ArReceiveSettleService {
    /**
     * Settles the given lines: each counterpart line (a collection or pre-receipt row, up to its amount) against
     * the main lines the scheme's match service pairs it with, in order, each main line (a detail row, or a plan
     * row for settle parameter 2) up to its own amount. The bills are loaded fresh and settled through the
     * settlement core, one settle record per settlement; the main bill's other row set follows.
     */
    public void settleByVO(List<BillSettleVO> mainVOs, List<BillSettleVO> asstVOs, SettleSchemeVO scheme, String settleType) {
        ISettleMatchService matchService = newMatchService(scheme.getMatchServiceClass());
        String mainEntryKey = scheme.getSettleEntryParam() == 2 ? SettleServiceHelper.PLAN_ENTRY : SettleServiceHelper.ENTRY;
        Map<BillSettleVO, BigDecimal> mainLeft = new IdentityHashMap<>(mainVOs.size());
        mainVOs.forEach(vo -> mainLeft.put(vo, vo.getEntryUnSettleAmt().abs()));
        // 同一单据只加载一次，多行结算共用同一对象
        Map<String, DynamicObject> bills = new HashMap<>(8);
        for (BillSettleVO asstVO : asstVOs) {
            BigDecimal asstLeft = asstVO.getEntryUnSettleAmt().abs();
            for (BillSettleVO mainVO : matchService.match(asstVO, mainVOs)) {
                BigDecimal amount = asstLeft.min(mainLeft.get(mainVO));
                if (amount.signum() == 0) {
                    continue;
                }
                BigDecimal settled = SettleServiceHelper.settle(bill(bills, mainVO), mainEntryKey, mainVO.getEntryId(),
                        bill(bills, asstVO), SettleServiceHelper.ENTRY, asstVO.getEntryId(), amount,
                        SettleRelationEnum.RECSETTLE.getValue(), settleType).abs();
                SettleServiceHelper.followRows(bill(bills, mainVO), mainEntryKey, settled);
                asstLeft = asstLeft.subtract(settled);
                mainLeft.put(mainVO, mainLeft.get(mainVO).subtract(settled));
            }
        }
    }

    private static DynamicObject bill(Map<String, DynamicObject> bills, BillSettleVO vo) {
        return bills.computeIfAbsent(vo.getBillType() + "#" + vo.getId(),
                k -> BusinessDataServiceHelper.loadSingle(vo.getId(), vo.getBillType(), null));
    }

    private static ISettleMatchService newMatchService(String className) {
        try {
            return (ISettleMatchService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the settle match service " + className, e);
        }
    }
}
