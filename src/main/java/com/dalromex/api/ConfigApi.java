package com.dalromex.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the messaging layer, keyed by (group, key). Used: (1, 2) = the IM relay base URL
 * ("" = the app's backend address).
 */
public class ConfigApi {
    private static final Map<String, String> configs = new HashMap<>();

    public static synchronized void setConfig(int group, int key, String value) {
        configs.put(group + "." + key, value);
    }

    public static synchronized String getConfig(int group, int key) {
        return configs.get(group + "." + key);
    }
}
