// Stand-in for the platform's trading-tax fill-back: the head values and the per-entry values (by entry id) to write on a bill.
package kd.bos.ext.scmc.taxc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcRecordFillBack {
    private final Map<String, Object> headValues = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> entryValues = new LinkedHashMap<>();

    public Map<String, Object> getHeadValues() {
        return headValues;
    }

    public Map<Long, Map<String, Object>> getEntryValues() {
        return entryValues;
    }

    /** Writes the values onto the bill and onto its rows of that entry, matched by id. */
    public void applyTo(DynamicObject bill, String entryKey) {
        headValues.forEach(bill::set);
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            Map<String, Object> values = entryValues.get(entry.getLong("id"));
            if (values != null) {
                values.forEach(entry::set);
            }
        }
    }
}
