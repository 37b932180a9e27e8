// Replacement for the AR/AP library's pre-receipt settlement match service.
package kd.fi.arapcommon.service.match;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.host.Values;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * Named by SettleSchemeVO.matchServiceClass for the settlement of a financial bill's pre-receipt rows: a
 * counterpart line goes to the main lines of the same bill (ext field billId) whose other ext fields (the
 * receipt dimension members) agree with it wherever both carry them.
 */
public class PreEntrySettleMatchService implements ISettleMatchService {
    @Override
    public List<BillSettleVO> match(BillSettleVO asstVO, List<BillSettleVO> mainVOs) {
        Map<String, Object> asstExt = asstVO.getExtFields();
        return mainVOs.stream()
                .filter(main -> Values.same(asstExt.get("billId"), main.getExtFields().get("billId"))
                        && main.getExtFields().entrySet().stream().allMatch(
                                e -> !asstExt.containsKey(e.getKey()) || Values.same(e.getValue(), asstExt.get(e.getKey()))))
                .collect(Collectors.toList());
    }
}
