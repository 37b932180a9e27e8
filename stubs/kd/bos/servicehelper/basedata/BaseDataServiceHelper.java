// Stand-in for the platform's base-data control: an org may use the rows assigned to it or to no org.
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("useorg", "in", Arrays.asList(orgId, 0L));
    }
}
