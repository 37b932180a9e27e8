package kd.fi.ar.validator;

/**
 * 暂估应收单交易税回填校验：与财务应收单相同，已审核单据不允许回填交易税金
 */
public class BusArBillTradingTaxValidator extends FinArTradingTaxValidator {
}
