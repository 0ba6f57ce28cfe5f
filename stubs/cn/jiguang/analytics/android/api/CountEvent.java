/*
 * Stand-in for the JAnalytics SDK's CountEvent, which no registry serves: a named count event
 * with its keys and values.
 */
package cn.jiguang.analytics.android.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class CountEvent {
    private final String name;
    private final Map<String, String> values = new LinkedHashMap<>();

    public CountEvent(String name) {
        this.name = name;
    }

    public CountEvent addKeyValue(String key, String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + values;
    }
}
