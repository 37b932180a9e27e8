// Replacement for the AR/AP library's pre-receipt settlement match service.
package kd.fi.arapcommon.service.match;

/**
 * Named by SettleSchemeVO.matchServiceClass and created by name (public no-argument constructor) by
 * the settle service; its matching comes with the financial receivable audit.
 */
public class PreEntrySettleMatchService {
}
