/*
 * Wraps one JSON record and reads typed fields from it, turning a missing key into null for text
 * and 0 for numbers.
 */
package com.tnkfactory.framework.vo;

import org.json.JSONObject;

/**
 * One record from the ad server: its keys and values.
 */
public class ValueObject {

    private final JSONObject values;

    public ValueObject(JSONObject values) {
        this.values = values;
    }

    /** The value as text, or null when the key is missing or null. */
    public String getString(String key) {
        return values.isNull(key) ? null : values.optString(key);
    }

    public long getLong(String key) {
        // A missing key or a non-numeric value yields 0.
        return values.optLong(key, 0);
    }

    public int getInt(String key) {
        return values.optInt(key, 0);
    }
}
