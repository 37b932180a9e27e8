// Replacement for the AR/AP library's settlement match service contract.
package kd.fi.arapcommon.service.match;

import java.util.List;

import kd.fi.arapcommon.vo.BillSettleVO;

/** Pairs settlement lines: a settle service creates the class its scheme names and asks it per counterpart line. */
public interface ISettleMatchService {
    /** The main lines the counterpart line may settle against, in the order they are to take it. */
    List<BillSettleVO> match(BillSettleVO asstVO, List<BillSettleVO> mainVOs);
}
