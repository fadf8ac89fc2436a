/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): named numeric
 * measurements of one object. close() marks the list complete; later puts still apply.
 */
package wellatec.lib.measurements;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MeasurementList {
    private final Map<String, Double> values = new LinkedHashMap<>();

    public void put(String name, double value) {
        values.put(name, value);
    }

    public Double get(String name) {
        return values.get(name);
    }

    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    public void close() {
    }
}
