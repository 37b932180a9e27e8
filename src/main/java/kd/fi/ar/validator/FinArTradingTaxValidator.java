package kd.fi.ar.validator;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应收单交易税回填校验
 */
public class FinArTradingTaxValidator extends AbstractValidator {
    public static List<String> getFieldKeyList() {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }

    @Override
    public void validate() {
        throw new UnsupportedOperationException("Trading-tax jobs: fill back, upgrade and delete tax records");
    }
}
