package com.obrorio.android.config;

import java.util.Set;

import org.json.JSONObject;

/**
 * Key-value view over a JSON store; getters return the given default when a key is absent, setters
 * write the value under the key.
 */
public interface ConfigNode {
    public Object[] getArray(String key, Object[] defaultValue, Class<?> type);

    public void setArray(String key, Object[] array);

    /**
     * Returns a new node of the same kind holding a deep copy of this node's data, keeping only the
     * branches the given template names (all of them when it is null).
     */
    public ConfigNode copy(JSONObject copy);

    public Object getValue(String key, Object defValue);

    public ConfigNode getObject(String key, String name);

    /**
     * Compares against another node, using defaultValues to fill keys either side lacks.
     */
    public boolean matches(ConfigNode node, JSONObject defaultValues);

    public void setString(String key, String value);

    public String getString(String key, String defaultValue);

    public void setInteger(String key, Integer value);

    public Integer getInteger(String key, Integer defaultValue);

    public void setLong(String key, Long value);

    public Long getLong(String key, Long defaultValue);

    public void setDouble(String key, Double value);

    public Double getDouble(String key, Double defaultValue);

    public Set keys();

    public void setJsonObject(String key, JSONObject json);

    public JSONObject toJsonObject();

    public String toJsonText();

    public void setBoolean(String key, Boolean value);

    public Boolean getBoolean(String key, Boolean defaultValue);

    public void appendToArray(String key, Object value);

    public void remove(String key);

    public boolean isObject(String key);

    public boolean has(String key);
}
