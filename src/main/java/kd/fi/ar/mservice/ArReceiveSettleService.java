package kd.fi.ar.mservice;

import java.util.List;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收收款结算服务
 */
public class ArReceiveSettleService {
    public void settleByVO(List<BillSettleVO> mainVOs, List<BillSettleVO> asstVOs, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException("Financial receivable audit");
    }
}
