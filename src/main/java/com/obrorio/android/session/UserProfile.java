/*
 * Wraps a config node holding user attributes (age, gender, payer status, level, balance, creation
 * time) plus rolling histories of visit start times and visit lengths. The static defaults object
 * names all eight fields; hasAnyField checks them, and forStorage passes them to node.copy. Gender
 * and payer status are stored as strings and converted to enums, with UNKNOWN values as the
 * fallback. The two add methods read the current array, append one value and keep only the newest
 * five.
 */
package com.obrorio.android.session;

import com.obrorio.android.UserProfile.Gender;
import com.obrorio.android.UserProfile.PayerStatus;
import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfile extends ConfigBase {
    private static JSONObject defaults = new JSONObject();

    static {
        try {
            defaults.put("age", new JSONObject());
            defaults.put("gender", new JSONObject());
            defaults.put("payer_profile", new JSONObject());
            defaults.put("level", new JSONObject());
            defaults.put("balance", new JSONObject());
            defaults.put("user_creation_time", new JSONObject());
            defaults.put("visit_timestamps", new JSONObject());
            defaults.put("visit_lengths", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public UserProfile(ConfigNode configNode) {
        super(configNode);
    }

    /**
     * Walks the default field names and returns true on the first one found in either object. It
     * returns false when none are present, including when both objects are empty.
     */
    public static boolean hasAnyField(JSONObject a, JSONObject b) {
        final Iterator fields = defaults.keys();
        while (true) {
            if (!fields.hasNext()) {
                return false;
            }
            String field = (String) fields.next();
            if (a.has(field) || b.has(field)) {
                return true;
            }
        }
    }

    @Override
    public final JSONObject toJson() {
        return defaults;
    }

    public final void addVisitLength(int length) {
        Integer[] times = getVisitLengths();
        // Growing the copy by one leaves an empty last slot, which the next line fills.
        times = Arrays.copyOf(times, times.length + 1);
        times[times.length - 1] = length;
        // Keeps the five newest entries; with six entries a to f, copyOfRange(1, 6) drops a.
        if (times.length > 5) {
            times = Arrays.copyOfRange(times, times.length - 5, times.length);
        }
        node.setArray("visit_lengths", times);
    }

    public final void setCreationTime(long t) {
        node.setLong("user_creation_time", t);
    }

    public final synchronized Integer getAge() {
        return node.getInteger("age", null);
    }

    public final void addVisitTimestamp(long timestamp) {
        Long[] times = getVisitTimestamps();
        // Same append-and-trim steps as addVisitLength: six entries keep indices 1 to 5.
        times = Arrays.copyOf(times, times.length + 1);
        times[times.length - 1] = timestamp;
        if (times.length > 5) {
            times = Arrays.copyOfRange(times, times.length - 5, times.length);
        }
        node.setArray("visit_timestamps", times);
    }

    public final synchronized Gender getGender() {
        // A missing field falls back to UNKNOWN's letter, and only the first character of the
        // stored string is passed to fromCode.
        String g = String.valueOf(Gender.UNKNOWN.getLetter());
        return Gender.fromCode(node.getString("gender", g).charAt(0));
    }

    public final synchronized PayerStatus getPayerProfile() {
        return PayerStatus.fromValue(node.getString("payer_profile", PayerStatus.UNKNOWN.getValue()));
    }

    public final synchronized Integer getLevel() {
        return node.getInteger("level", null);
    }

    public final synchronized Set getBalanceKeys() {
        // "{}" is the default, so a missing balance yields an empty key set.
        return node.getObject("balance", "{}").keys();
    }

    public final synchronized String getBalanceString() {
        return node.getObject("balance", "{}").toJsonObject().toString();
    }

    public final Long getCreationTime() {
        return node.getLong("user_creation_time", null);
    }

    public final Long[] getVisitTimestamps() {
        // The empty default array means a missing field has length zero, so the first append
        // yields a single entry.
        return (Long[]) node.getArray("visit_timestamps", new Long[0], Long.class);
    }

    public final Integer[] getVisitLengths() {
        return (Integer[]) node.getArray("visit_lengths", new Integer[0], Integer.class);
    }

    public final UserProfile forStorage() {
        return new UserProfile(node.copy(defaults));
    }
}
