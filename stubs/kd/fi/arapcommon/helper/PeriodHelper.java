// Replacement for the AR/AP library's period helper.
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodHelper {
    private static final String PERIOD = "bd_period";

    /** The period of the same period type that begins last before this one, or null. */
    public static DynamicObject getPrevPeriod(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD);
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("begindate", "<", beginDate(period));
        if (period.get("periodtype") != null) {
            filter.and("periodtype", "=", period.get("periodtype"));
        }
        DynamicObject[] earlier = BusinessDataServiceHelper.load(PERIOD, "id,number,name,begindate", filter.toArray(), "begindate desc", 1);
        return earlier.length == 0 ? null : earlier[0];
    }

    /** True when the period begins strictly before the other one; a missing period is before nothing. */
    public static boolean before(DynamicObject period, DynamicObject other) {
        return period != null && other != null && beginDate(period).compareTo(beginDate(other)) < 0;
    }

    /** True when the period begins on or after the other one; every period is on or after a missing one. */
    public static boolean afterEquals(DynamicObject period, DynamicObject other) {
        return other == null || (period != null && beginDate(period).compareTo(beginDate(other)) >= 0);
    }

    /** The begin date, read from bd_period by id when the reference does not carry it. */
    private static Date beginDate(DynamicObject period) {
        Date date = period.getDate("begindate");
        if (date == null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), PERIOD);
            date = stored == null ? null : stored.getDate("begindate");
        }
        if (date == null) {
            throw new KDBizException(ResManager.loadKDString("期间%s没有开始日期。", "PeriodHelper_0", "fi-arapcommon",
                    String.valueOf(period.getPkValue())));
        }
        return date;
    }
}
