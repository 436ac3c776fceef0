/*
 * Converts Bundles to JSONObject and back recursively, so a nested Bundle becomes a nested object
 * and the other way round. Types are not all kept on the round trip: toBundle picks int, long,
 * double, boolean or string from the Java type of each JSON value, and drops JSON nulls.
 */
package com.alviza.android.utils;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bundles to JSON and back; a nested bundle becomes a nested object.
 */
public class JSONUtils {

    /**
     * Returns null when a value can't be written as JSON.
     */
    public static JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // A JSONException from any put ends the loop, and the whole result is null rather
                // than a partial object.
                json.put(key, value instanceof Bundle ? toJson((Bundle) value) : JSONObject.wrap(value));
            }
        } catch (JSONException e) {
            LogUtils.verboseWithException("Bundle not convertible to JSON", e);
            return null;
        }
        return json;
    }

    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value != JSONObject.NULL) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
