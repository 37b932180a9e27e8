package kd.fi.ar.mservice.verify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.service.IAutoVerifyService;

/**
 * 销售出库与收入确认单自动核销服务
 */
public class ArSaloutAutoVerifyService implements IAutoVerifyService {
    private static final Log logger = LogFactory.getLog(ArSaloutAutoVerifyService.class);

    /**
     * Reverses the sales verify records (cal_salwfrecord) whose entries point at these revenue confirmation bills: the
     * verified qty and amount go back to the bills, which are set to their new verify status, and the records are
     * deleted. The flag is not needed here.
     */
    @Override
    public void unAutoVerify(Object[] billPks, boolean flag) {
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_salwfrecord", "id,billid,billtype,billentryid,"
                + "verifyqty,verifyamount,entry,e_billid,e_billtype,e_billentryid,e_verifyqty,e_verifyamount",
                new QFilter[]{ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", billPks, true)});
        logger.info("ArSaloutAutoVerifyService unAutoVerify records: {}", records.length);
        if (records.length > 0) {
            new ArRevcfmVerifyTemplate().unVerify(records);
        }
    }
}
