/*
 * Holds a job's extras as string pairs and converts them to and from a JSONObject, so JobManager
 * can store them with the job. fromJson reads each value back with optString, so non-string JSON
 * values come back in string form. A null object gives an empty bundle.
 */
package velverix.util.job.util.support;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A job's extras: string values by key, stored as JSON with the job so they survive restarts.
 */
public class PersistableBundleCompat {

    private final Map<String, String> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        // A missing key and a key stored with a null value both yield defaultValue.
        return value != null ? value : defaultValue;
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

    public static PersistableBundleCompat fromJson(JSONObject json) {
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, json.optString(key));
            }
        }
        return bundle;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
