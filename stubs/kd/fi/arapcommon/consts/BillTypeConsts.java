// Replacement for the AR/AP library's bill type ids (bos_billtype ids chosen for this project).
package kd.fi.arapcommon.consts;

public class BillTypeConsts {
    /** 财务应收调账单 */
    public static final Long ARFIN_BORROW = 1001L;
    /** 项目销售收入确认单 */
    public static final Long AR_REVCFM_PROJECT_ID = 1002L;
}
