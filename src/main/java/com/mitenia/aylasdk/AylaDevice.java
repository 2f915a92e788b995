package com.mitenia.aylasdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A device known by its DSN, with the latest value of each of its properties.
 */
public class AylaDevice {
    private final String dsn;
    private final Map<String, String> propertyValues = new ConcurrentHashMap<>();

    public AylaDevice(String dsn) {
        this.dsn = dsn;
    }

    public String getDsn() {
        return dsn;
    }

    public String getPropertyValue(String propertyName) {
        return propertyValues.get(propertyName);
    }

    public void setPropertyValue(String propertyName, String value) {
        propertyValues.put(propertyName, value);
    }
}
