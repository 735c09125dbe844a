package org.telegram.httpapi;

/**
 * One request parameter whose value is sent as the serializer's text of the object.
 */
public class KeyValuePair {
    private final String key;
    private final Object value;

    public KeyValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
