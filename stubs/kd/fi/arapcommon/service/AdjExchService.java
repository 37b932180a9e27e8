// Replacement for the AR/AP library's exchange adjustment service.
package kd.fi.arapcommon.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AdjExchService {
    private final String appNum;

    public AdjExchService(String appNum) {
        this.appNum = appNum;
    }

    public List<String> cancelAdjValidate(DynamicObject org, DynamicObject period) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }

    public void cancelAdj(DynamicObject org, DynamicObject period, Boolean validate) {
        throw new UnsupportedOperationException("Period jobs: reverse period close, cancel bad-debt accrual, journal close check");
    }
}
