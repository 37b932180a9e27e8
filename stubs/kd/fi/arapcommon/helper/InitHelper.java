// Replacement for the AR/AP library's AR init lookup.
package kd.fi.arapcommon.helper;

public class InitHelper {
    private final Long orgId;
    private final String initEntity;

    public InitHelper(Long orgId, String initEntity) {
        this.orgId = orgId;
        this.initEntity = initEntity;
    }

    public Long getInitId() {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }
}
