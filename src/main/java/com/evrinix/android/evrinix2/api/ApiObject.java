/*
 * Wraps one decoded JSON object held as a string-keyed map and gives typed reads over it. Numeric
 * fields are expected as Double values and are cut to int. A missing field becomes -1, an empty
 * string or null, depending on the getter.
 */
package com.evrinix.android.evrinix2.api;

import java.util.HashMap;
import java.util.Objects;

public class ApiObject {
    private HashMap<String, Object> apiObject;

    public ApiObject() {
        this.apiObject = new HashMap<>();
    }

    public void setFromHashMap(HashMap<String, Object> hm) {
        apiObject = hm;
    }

    public Object get(String key) {
        return apiObject.get(key);
    }

    public String getExpiresAt() {
        if (apiObject.get("expires_at") == null) {
            return "";
        }
        return Objects.requireNonNull(apiObject.get("expires_at")).toString();
    }

    /**
     * For example, an id of 42.0 gives 42; a value stored as anything but Double throws
     * ClassCastException.
     */
    public int getId() {
        if (apiObject.get("id") == null) {
            return -1;
        }
        return ((Double) apiObject.get("id")).intValue();
    }

    public int getLabelId() {
        if (apiObject.get("label_id") == null) {
            return -1;
        }
        return ((Double) apiObject.get("label_id")).intValue();
    }

    public int getLocationId() {
        if (apiObject.get("location_id") == null) {
            return -1;
        }
        return ((Double) apiObject.get("location_id")).intValue();
    }
    public int getCurrentLocationId() {
        if (apiObject.get("current_location_id") == null) {
            return -1;
        }
        return ((Double) apiObject.get("current_location_id")).intValue();
    }

    /**
     * Falls back to uid when name is absent, and returns null when both are missing, which
     * toString passes on.
     */
    public String getName() {
        if (apiObject.get("name") != null) {
            return Objects.requireNonNull(apiObject.get("name")).toString();
        } else if (apiObject.get("uid") != null) {
            return Objects.requireNonNull(apiObject.get("uid")).toString();
        }
        return null;
    }

    public String getSystemStartAt() {
        return (String) apiObject.get("system_starts_at");
    }

    public String getUpdatedAt() {
        return getString("updated_at");
    }
    public String getDestroyedAt() {
        return getString("destroyed_at");
    }

    public String getString(String key) {
        return (String) apiObject.get(key);
    }

    /**
     * A missing key becomes the text null and so gives false; parseBoolean ignores case, so the
     * text TRUE gives true.
     */
    public Boolean getBoolean(String key) {
        return Boolean.parseBoolean(String.valueOf(apiObject.get(key)));
    }

    /**
     * Works from the text form, so both the number 7.9 and the string 7.9 give 7 once the cast
     * truncates. A missing key gives -1, and text that is not a number throws
     * NumberFormatException.
     */
    public int getInt(String prop) {
        String st = String.valueOf(apiObject.get(prop));
        if (st.equals("null")) {
            return -1;
        }
        return (int) Double.parseDouble(st);
    }

    public Class<? extends HashMap> getBaseClass() {
        return apiObject.getClass();
    }

    @Override
    public String toString() {
        return getName();
    }
}
