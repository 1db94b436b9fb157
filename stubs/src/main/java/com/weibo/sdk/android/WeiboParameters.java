// Stand-in for the Sina Weibo SDK: the parameters of an API call.
package com.weibo.sdk.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void add(String key, String value) {
        values.put(key, value);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public Map<String, String> asMap() {
        return values;
    }
}
