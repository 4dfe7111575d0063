/*
 * Wraps one mutable JSONObject behind the typed getters and setters of ConfigNode, and adds static
 * helpers that work on raw JSONObject trees. Every setter and remove goes through putIfChanged,
 * which writes only when a deep comparison finds a difference and treats null as removal. The
 * static helpers deep-copy trees, walk, create and prune key paths, list missing paths, and merge
 * ordered layers in which earlier layers win: mergeAll builds a merged view from scratch and
 * mergeDelta updates one. Template objects, in which an empty object marks a leaf, drive
 * filterCopy and matchesTemplate. Nested results are wrapped through the overridable wrapJson and
 * parseStore hooks.
 */
package com.obrorio.android.config;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obrorio.android.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 JSON-backed config node with typed accessors, deep copy, merge and
 comparison helpers.
 */
public class JsonDataStore implements ConfigNode {

    /**
     * Classifies the element classes accepted for arrays; INT and LONG are kept apart so getArray
     * can convert elements between Integer and Long.
     */
    enum ElementKind {
        E_OK_INT, E_OK_LONG, E_OK_OTHER;
    }

    /**
     * Backing tree; the JSONObject constructor stores the given instance itself, so changes made
     * through this store are visible to whoever passed it.
     */
    private JSONObject json;

    public JsonDataStore() {
        json = new JSONObject();
    }

    public JsonDataStore(JSONObject json) {
        this.json = json;
    }

    /**
     * Throws JSONException on malformed text; parseStore catches it and falls back to an empty
     * store.
     */
    public JsonDataStore(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /**
     * Accepts only the boxed classes String, Double, Boolean, Integer and Long; any other class
     * throws, including Object.class and primitive classes such as int.class. setArray and
     * appendToArray call it only for this check and discard the result.
     */
    private static ElementKind kindOf(Class clazz) {
        ElementKind ret;
        if (clazz == String.class || clazz == Double.class || clazz == Boolean.class)
            ret = ElementKind.E_OK_OTHER;
        else if (clazz == Integer.class)
            ret = ElementKind.E_OK_INT;
        else if (clazz == Long.class)
            ret = ElementKind.E_OK_LONG;
        else
            throw new IllegalArgumentException("type is not supported for the arrays");
        return ret;
    }

    /** deep copy that wraps JSONException into a RuntimeException */
    public static Object deepCopySafe(Object data) {
        // Converts the checked exception to an unchecked one so that methods without a throws
        // clause can copy trees.
        try {
            return deepCopy(data);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns defaultVal when the key is absent, when the stored value has an unrelated type
     * (including JSONObject.NULL), or when reading fails, which is logged. Example: a stored Long
     * 5 read as Integer gives 5, but a Long of 3000000000 is out of int range and yields
     * defaultVal.
     */
    private Object getTyped(String key, Object defaultVal, Class targetClass) {
        Object ret = defaultVal;
        if (json.has(key)) {
            try {
                Object opt = json.get(key);
                if (targetClass.isInstance(opt))
                    // just the desired type value comes
                    ret = opt;
                else if (targetClass == Integer.class && opt instanceof Long) {
                    // polite support: fallback from long to int when it fits
                    Long value = (Long) opt;
                    // Narrowing happens only inside the int range; otherwise ret stays at
                    // defaultVal.
                    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
                        ret = (int) (long) value;
                } else if (targetClass == Long.class && opt instanceof Integer) {
                    // Widening from int to long always fits, so no range check is needed.
                    ret = ((Integer) opt).longValue();
                }
            } catch (JSONException e) {
                logError(e);
            }
        }
        return ret;
    }

    /**
     * Returns the JSONObject reached by following every key from the start; null or empty keys
     * return the object itself.
     */
    public static Object getNested(JSONObject object, String[] keys) {
        return walkPath(object, keys, 0);
    }

    private static Object walkPath(JSONObject object, String[] keys, int keyIndex) {
        JSONObject json = object;
        for (int index = keyIndex; keys != null && index < keys.length; index++) {
            String subKey = keys[index];
            // Once a level is missing the walk stops and the result stays null. optJSONObject also
            // yields null when a value exists but is not an object, so {"a":{"b":{}}} with
            // ["a","b"] gives the inner {}, while ["a","x","y"] gives null.
            if (json == null) {
                json = null;
                break;
            }
            json = json.optJSONObject(subKey);
        }
        return json;
    }

    /** returns new merged object (earlier values take priority) or {@code null} if nothing to merge */
    public static Object mergeAll(Object[] values) throws JSONException {
        // Layers are in priority order and null entries are skipped. If the first non-null layer
        // is a plain value, a copy of it is returned. Plain values after an object layer are
        // ignored. Each key is merged once, at the first object that has it, by recursing over
        // that key in every layer. Example: [{"a":1,"o":{"x":1}}, {"a":2,"o":{"y":2},"b":3}]
        // yields {"a":1,"o":{"x":1,"y":2},"b":3}.
        Object ret = null;
        JSONObject merged = null;
        for (Object objValue : values) {
            if (objValue == null)
                continue;
            if (!(objValue instanceof JSONObject)) {
                // ret is still null only while no object layer has been seen, so this plain value
                // outranks everything after it.
                if (ret == null)
                    // plain value: deep copy it
                    return deepCopySafe(objValue);
                continue;
            }
            JSONObject jsonObject = (JSONObject) objValue;
            if (merged == null) {
                ret = merged = new JSONObject();
            }
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The recursive call has already looked at the key in every layer, so when a later
                // layer repeats it nothing more needs to be done.
                if (!merged.has(key))
                    merged.put(key, mergeAll(pluckValues(values, key)));
            }
        }
        return ret;
    }

    /**
     * Collects, as String[] paths, the keys present in a but absent in b, recursing wherever both
     * sides hold objects. Keys whose values differ are not reported. Example:
     * a={"x":1,"o":{"p":1,"q":2}} and b={"o":{"p":5}} give [["x"],["o","q"]], in the iteration
     * order of a.
     */
    public static ArrayList diffPaths(JSONObject a, JSONObject b) {
        ArrayList ret = new ArrayList();
        collectMissingPaths(new String[0], a, b, ret);
        return ret;
    }

    /**
     @param base
     previous merged state. It will be updated to fit merged view
     @param values
     input ordered values for a merge: element {@code activeValuesPos} is a target location for the update
     @param activeValuesPos
     location of {@code values}
     @param delta
     dissimilarity json which drives this operation
     @param logger
     receives reports of unexpected states
     @return dissimilarity json (subset of the target base) or {@code null} if dissimilarity is empty
     @throws JSONException
     */
    public static JSONObject mergeDelta(JSONObject base, JSONObject[] values,
                                        int activeValuesPos, JSONObject delta, Logger logger)
            throws JSONException {
        // base is the merged view of values, and delta holds the changes for layer
        // activeValuesPos, where JSONObject.NULL means removal. Each delta key is written into
        // that layer, and base is rebuilt for the key when needed. Example:
        // values=[{"a":1},{"a":2,"b":3}], base={"a":1,"b":3}, position 1 and delta {"b":4} set the
        // layer's b to 4, recompute mergeAll([null,4]) as 4, and return {"b":4}.
        JSONObject dissimilarity = new JSONObject();
        JSONObject activeValues = values[activeValuesPos];
        // iterate only by delta here, because only these changes have a significance
        Iterator<String> keys = delta.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object baseValue = base.opt(key);
            Object activeValue = activeValues.opt(key);
            // updates are from the dissimilarity json
            Object deltaValue = delta.opt(key);
            boolean dualObjects = baseValue instanceof JSONObject && deltaValue instanceof JSONObject;
            boolean insideDualObjects = true;
            // Only layers of higher priority than the active one are checked; a plain value among
            // them stops the object-level descent at this key.
            for (int index = 0; index < activeValuesPos; index++) {
                if (values[index] == null)
                    continue;
                Object objValue = values[index].opt(key);
                if (objValue != null && !(objValue instanceof JSONObject)) {
                    insideDualObjects = false;
                    break;
                }
            }
            if (insideDualObjects && dualObjects) {
                // The active layer needs an object at this key before recursing, because
                // pluckObjects hands the recursion the same nested instances and its writes must
                // land inside values. A non-object value held there is replaced.
                if (values[activeValuesPos].optJSONObject(key) == null) {
                    values[activeValuesPos].put(key, new JSONObject());
                }
                // A nested difference is recorded only when the recursion reports a non-empty one.
                JSONObject objectDiff = mergeDelta((JSONObject) baseValue,
                        pluckObjects(values, key), activeValuesPos, (JSONObject) deltaValue, logger);
                if (objectDiff != null)
                    dissimilarity.put(key, objectDiff);
            } else {
                // update local view of the input values, at least at location #activeValuesPos
                // JSONObject.NULL means removal
                if (deltaValue == JSONObject.NULL)
                    activeValues.remove(key);
                else
                    activeValues.put(key, deltaValue);
                // The active layer is updated first, so every mergeAll below sees the new value.
                // activeValue still holds the value from before this update.
                if (baseValue == null && activeValue == null) {
                    // no old data also, just add a new one
                    if (deltaValue != JSONObject.NULL && deltaValue != null) {
                        // Separate copies keep base, the returned difference and delta from
                        // sharing nested objects.
                        dissimilarity.put(key, deepCopySafe(deltaValue));
                        base.put(key, deepCopySafe(deltaValue));
                    }
                } else if (baseValue == null && activeValue != null) {
                    // strange situation: apparently preserved in previous write, but items in merged do not have it
                    logger.error(new RuntimeException("unexpected behavior")); //$NON-NLS-1$
                    Object value = mergeAll(pluckValues(values, key));
                    base.put(key, value);
                    dissimilarity.put(key, deepCopySafe(value));
                } else if (baseValue != null && activeValue == null) {
                    // the update is not a remove operation: rebuild the merged value
                    if (deltaValue != JSONObject.NULL) {
                        // The new value may outrank another layer or be shadowed by one; mergeAll
                        // decides. A removal of a key the layer never had changes nothing.
                        Object value = mergeAll(pluckValues(values, key));
                        base.put(key, value);
                        dissimilarity.put(key, deepCopySafe(value));
                    }
                } else if (baseValue.getClass() != activeValue.getClass()) {
                    // values of different types: only rebuild when both sides are objects
                    if (baseValue instanceof JSONObject && deltaValue instanceof JSONObject) {
                        // A type mismatch between base and the old active value leads to a rebuild
                        // only when base and delta both hold objects.
                        JSONObject value = (JSONObject) mergeAll(pluckValues(values, key));
                        base.put(key, value);
                        dissimilarity.put(key, deepCopySafe(value));
                    }
                } else if (activeValue != deltaValue && !activeValue.equals(deltaValue)) {
                    Object value = mergeAll(pluckValues(values, key));
                    base.put(key, value);
                    dissimilarity.put(key, deepCopySafe(value));
                }
            }
        }
        // An empty result becomes null, so callers can test for "no change" without checking the
        // length.
        if (dissimilarity.length() == 0)
            dissimilarity = null;
        return dissimilarity;
    }

    private void logError(Throwable e) {
        // Uses the shared logger with this instance as the source; the static helpers cannot reach
        // it and take a Logger parameter instead.
        Logger.getInstance().withSource(this).error(e);
    }

    private static void collectMissingPaths(String[] prefixKeys, JSONObject a, JSONObject b, ArrayList collector) {
        Iterator<String> it = a.keys();
        while (it.hasNext()) {
            String cur = it.next();
            if (!b.has(cur)) {
                // Each path gets its own array, so sibling paths never share storage.
                String[] missed = Arrays.copyOf(prefixKeys, prefixKeys.length + 1);
                missed[prefixKeys.length] = cur;
                collector.add(missed);
            } else {
                JSONObject objA = a.optJSONObject(cur);
                JSONObject objB = b.optJSONObject(cur);
                if (objA != null && objB != null) {
                    String[] prefix = Arrays.copyOf(prefixKeys, prefixKeys.length + 1);
                    prefix[prefixKeys.length] = cur;
                    collectMissingPaths(prefix, objA, objB, collector);
                }
            }
        }
    }

    /** Deep equality check for JSON. Default JSONObject equals checks references, not values. */
    private static boolean jsonEquals(Object object1, Object object2) throws JSONException {
        // Also covers the case where both arguments are null.
        if (object1 == object2)
            return true;
        // null  / not null types
        if (object1 == null && object2 != null || object1 != null && object2 == null) {
            return false;
        }
        // The classes must match exactly, so Integer 1 and Long 1 compare unequal.
        if (object1.getClass() != object2.getClass())
            return false;
        if (object1 instanceof JSONArray) {
            JSONArray jsonArray1 = (JSONArray) object1;
            JSONArray jsonArray2 = (JSONArray) object2;
            if (jsonArray1.length() != jsonArray2.length()) {
                return false;
            }
            boolean ret = true;
            for (int i = 0; i < jsonArray1.length(); i++) {
                Object value1 = jsonArray1.get(i);
                Object value2 = jsonArray2.get(i);
                if (!jsonEquals(value1, value2)) {
                    ret = false;
                    break;
                }
            }
            return ret;
        }
        // compare objects key by key
        if (object1 instanceof JSONObject) {
            JSONObject jo1 = (JSONObject) object1;
            JSONObject jo2 = (JSONObject) object2;
            if (jo1.length() != jo2.length())
                return false;
            for (Iterator<String> i = jo1.keys(); i.hasNext(); ) {
                String key = i.next();
                if (!jo2.has(key))
                    return false;
                Object value1 = jo1.get(key);
                Object value2 = jo2.get(key);
                // Inside objects JSONObject.NULL is treated like a missing value. At the top level
                // and inside arrays it is compared as it stands.
                if (value1 == JSONObject.NULL)
                    value1 = null;
                if (value2 == JSONObject.NULL)
                    value2 = null;
                if (!jsonEquals(value1, value2)) {
                    return false;
                }
            }
            return true;
        } else {
            // cases: String, Boolean, Integer, Long, Double, JSONObject.NULL
            return object1.equals(object2);
        }
    }

    /** Deep check that "donor" and "target" agree on every branch listed in the template */
    private static boolean matchesTemplate(JSONObject donor, JSONObject target, JSONObject template) throws JSONException {
        // The template is a tree of objects in which an empty object marks a leaf compared in full
        // and a non-empty object means descend. With a null template the whole trees are compared.
        // Example: {"a":{},"o":{"p":{}}} checks only a and o.p.
        if (template == null)
            return jsonEquals(donor, target);
        if (template.length() == 0)
            // stop on bottom
            return true;
        Iterator<String> templateKeys = template.keys();
        while (templateKeys.hasNext()) {
            String key = templateKeys.next();
            // getJSONObject throws when a template value is not an object, so every template node
            // must be a JSONObject.
            JSONObject templateNode = template.getJSONObject(key);
            Object donorValue = donor != null ? donor.opt(key) : null;
            Object targetValue = target != null ? target.opt(key) : null;
            if (templateNode.length() == 0 && !jsonEquals(donorValue, targetValue)) {
                // value node
                return false;
            }
            // A side whose value is not an object turns into null here, and the subtree is then
            // compared against missing values.
            JSONObject jsonFromDonor = donor == null ? null : donor.optJSONObject(key);
            JSONObject jsonFromTarget = target == null ? null : target.optJSONObject(key);
            if (!matchesTemplate(jsonFromDonor, jsonFromTarget, templateNode)) {
                // object node
                return false;
            }
        }
        return true;
    }

    private static Object[] pluckValues(Object[] objects, String key) {
        // The result keeps the positions of the inputs, so priority order survives; entries that
        // are not objects give null.
        Object[] merged = new Object[objects.length];
        for (int index = 0; index < objects.length; index++) {
            Object object = objects[index];
            merged[index] = object instanceof JSONObject ? ((JSONObject) object).opt(key) : null;
        }
        return merged;
    }

    private static JSONObject[] pluckObjects(JSONObject[] objects, String key) {
        JSONObject[] merged = new JSONObject[objects.length];
        for (int index = 0; index < objects.length; index++) {
            // Values that are not objects become null; nested objects are returned as the same
            // instances, not copies.
            merged[index] = objects[index] == null ? null : objects[index].optJSONObject(key);
        }
        return merged;
    }

    /**
     * Writes null for both null and JSONObject.NULL, wraps keys and strings in quotes, and writes
     * other values with their toString. Example: {"a":[1,"x"]} becomes {"a" : [1, "x"]}.
     */
    private static void appendJson(StringBuilder buffer, Object value) {
        if (value == null || value == JSONObject.NULL) {
            buffer.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            boolean isFirst = true;
            buffer.append("{");
            for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                if (isFirst)
                    isFirst = false;
                else
                    buffer.append(", ");
                String key = i.next();
                Object valueAtKey = json.opt(key);
                buffer.append("\"").append(key).append("\" : ");
                appendJson(buffer, valueAtKey);
            }
            buffer.append("}");
        } else if (value instanceof JSONArray) {
            JSONArray jsonArr = (JSONArray) value;
            buffer.append("[");
            boolean isFirst = true;
            for (int i = 0; i < jsonArr.length(); i++) {
                if (isFirst)
                    isFirst = false;
                else
                    buffer.append(", ");
                Object core = jsonArr.opt(i);
                appendJson(buffer, core);
            }
            buffer.append("]");
        } else if (value instanceof String) {
            buffer.append("\"").append(value).append("\"");
        } else {
            buffer.append(value);
        }
    }

    public static String toJsonString(Object value) {
        StringBuilder buffer = new StringBuilder();
        appendJson(buffer, value);
        return buffer.toString();
    }

    /** Return a copy of root with branches not mentioned in the filter (template) removed.  */
    private static JSONObject filterCopy(JSONObject root, JSONObject template) throws JSONException {
        // A null template keeps the whole subtree; an empty one at this level keeps nothing.
        if (template == null)
            return (JSONObject) deepCopySafe(root);
        if (template.length() == 0)
            // do not collect uncovered nodes
            return new JSONObject();
        JSONObject ret = new JSONObject();
        Iterator<String> it = template.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Keys named in the template but absent from root are skipped, so the copy never
            // invents entries.
            Object value = root.opt(key);
            if (value == null) {
                // value is not required
                continue;
            }
            JSONObject filter = template.getJSONObject(key);
            if (value instanceof JSONObject) {
                // go down here
                ret.put(key, filterCopy((JSONObject) value, filter.length() == 0 ? null : filter));
            } else if (filter.length() <= 0) {
                // value item found
                if (value instanceof JSONArray) {
                    // it could contain a json object but it will not pass the filter (template)
                    ret.put(key, deepCopySafe(value));
                } else {
                    // plain value
                    ret.put(key, value);
                }
            }
            // else filter item has sub items but the value does not support them: skip value
        }
        return ret;
    }

    private static JSONObject ensurePath(JSONObject topObject, String[] nestedKeys, int index) throws JSONException {
        JSONObject current = topObject;
        // Walks from position index and creates each missing level. A non-object value at a level
        // is replaced by a new object because optJSONObject yields null for it. Null keys, or
        // index equal to the length, return topObject.
        while (nestedKeys != null && nestedKeys.length - index != 0) {
            String key = nestedKeys[index];
            JSONObject nested = current.optJSONObject(key);
            if (nested == null) {
                nested = new JSONObject();
                current.put(key, nested);
            }
            index++;
            current = nested;
        }
        return current;
    }

    /** removes the node at the path and drops objects on the path that become empty */
    public static void removePath(JSONObject json, String[] keys) {
        // Recursion runs at every level, so emptied parents are removed from the bottom up.
        // Example: {"a":{"b":{"c":1}}} with path a.b.c becomes {}, while {"a":{"b":1,"c":2}} with
        // path a.b keeps {"a":{"c":2}}.
        if (keys.length == 0)
            return;
        if (keys.length == 1) {
            json.remove(keys[0]);
        } else {
            JSONObject nested = json.optJSONObject(keys[0]);
            if (nested != null) {
                removePath(nested, Arrays.copyOfRange(keys, 1, keys.length));
                // check for empty object if so remove itself
                int count = 0;
                Iterator<String> it = nested.keys();
                while (it.hasNext()) {
                    it.next();
                    count++;
                }
                if (count == 0)
                    json.remove(keys[0]);
            }
        }
    }

    // copies nested objects and arrays by hand; plain values are shared
    private static Object deepCopy(Object json) throws JSONException {
        // Strings, numbers, booleans and JSONObject.NULL are placed into the copy as the same
        // instances.
        Object ret = json;
        if (json instanceof JSONObject) {
            JSONObject jsonObject = ((JSONObject) json);
            JSONObject copy = new JSONObject();
            for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
                String key = i.next();
                Object value = jsonObject.opt(key);
                if (!(value instanceof JSONObject) && !(value instanceof JSONArray))
                    copy.put(key, value);
                else
                    copy.put(key, deepCopy(value));
            }
            ret = copy;
        } else if (json instanceof JSONArray) {
            JSONArray array = ((JSONArray) json);
            JSONArray ret_array = new JSONArray();
            for (int idx = 0; idx < array.length(); idx++) {
                Object el = array.get(idx);
                if (!(el instanceof JSONObject) && !(el instanceof JSONArray))
                    ret_array.put(el);
                else
                    ret_array.put(deepCopy(el));
            }
            ret = ret_array;
        }
        return ret;
    }

    /**
     returns the object at the path, creating missing levels
     */
    public static JSONObject getOrCreatePath(JSONObject localState, String[] keys) throws JSONException {
        // Creates levels starting from the first key and returns the innermost object.
        return ensurePath(localState, keys, 0);
    }

    @Override
    public ConfigNode copy(JSONObject filter) {
        try {
            // Uses the same template rules as filterCopy and wraps the copy through wrapJson, so a
            // subclass gets its own node type.
            return wrapJson(filterCopy(json, filter));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final Double getDouble(String key, Double defaultValue) {
        // The default is passed as null so a miss can be detected. An Integer or Long stored value
        // then goes through getLong, which widens Integer. Example: a stored Integer 3 gives 3.0.
        Double ret = (Double) getTyped(key, null, Double.class);
        if (ret == null) {
            Long val = getLong(key, null);
            if (val != null) {
                ret = val.doubleValue();
            } else
                ret = defaultValue;
        }
        return ret;
    }

    @Override
    public final Integer getInteger(String key, Integer defaultValue) {
        return (Integer) getTyped(key, defaultValue, Integer.class);
    }

    @Override
    public final Long getLong(String key, Long defaultValue) {
        return (Long) getTyped(key, defaultValue, Long.class);
    }

    @Override
    public final Object getValue(String key, Object defaultValue) {
        // Nested objects come back as nodes through getObject; arrays give null even when a
        // default was passed; absent keys and JSONObject.NULL give the default.
        Object ret = defaultValue;
        Object value = json.opt(key);
        if (value != null && value != JSONObject.NULL) {
            if (value instanceof JSONObject)
                ret = getObject(key, null);
            else if (!(value instanceof JSONArray))
                ret = value;
            else
                ret = null; // array is not a valid entry here
        }
        return ret;
    }

    @Override
    public final String getString(String key, String defaultValue) {
        return (String) getTyped(key, defaultValue, String.class);
    }

    @Override
    public final Set keys() {
        Iterator<String> keys = json.keys();
        // Returns a separate set, so later changes to the store are not reflected in it.
        Set keysSet = new HashSet();
        while (keys.hasNext())
            keysSet.add(keys.next());
        return keysSet;
    }

    @Override
    public final void setBoolean(String key, Boolean value) {
        putIfChanged(key, value);
    }

    @Override
    public final void setJsonObject(String key, JSONObject value) {
        // The stored object is the given instance, because wrapJson here keeps the reference. A
        // null value wraps to a null field, which removes the key.
        putIfChanged(key, ((JsonDataStore) wrapJson(value)).json);
    }

    @Override
    public final void setArray(String key, Object[] values) {
        // The check uses the declared component type, not the elements: Integer[] is accepted, but
        // Object[] throws even when every element is an Integer.
        kindOf(values.getClass().getComponentType());
        JSONArray array = new JSONArray();
        for (Object value : values)
            array.put(value);
        putIfChanged(key, array);
    }

    @Override
    public final boolean matches(ConfigNode donor, JSONObject filter) {
        // This store's tree is passed first and the donor's second. Donors of any other ConfigNode
        // type throw.
        if (donor instanceof JsonDataStore) {
            try {
                return matchesTemplate(json, ((JsonDataStore) donor).json, filter);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // want to have type resolver to JsonDataStore instead of getting cast exception here
        throw new RuntimeException("please implement");
    }

    @Override
    public final boolean has(String key) {
        return json.has(key);
    }

    /** returns defaultValue if value is absent */
    @Override
    public final Object[] getArray(String key, Object[] defaultValue, Class componentType) {
        // The element type is checked before the key, so an unsupported class throws even when the
        // key is absent.
        final ElementKind type = kindOf(componentType);
        Object[] ret = null;
        if (json.has(key)) {
            try {
                JSONArray jsonArray = json.getJSONArray(key);
                ret = (Object[]) Array.newInstance(componentType, jsonArray.length());
                // process polite components if component type is numeric
                // Integer, Long could be different, we could not limit the input
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object instance = jsonArray.get(i);
                    // An Integer element requested as Long is widened, and a Long requested as
                    // Integer is cut down by intValue with no range check. An element of any other
                    // mismatched class makes the store into the typed array throw
                    // ArrayStoreException.
                    boolean isValidInt = instance instanceof Integer && type == ElementKind.E_OK_LONG;
                    boolean isValidLong = instance instanceof Long && type == ElementKind.E_OK_INT;
                    if (isValidInt)
                        instance = (((Integer) instance).longValue());
                    else if (isValidLong)
                        instance = ((Long) instance).intValue();
                    ret[i] = instance;
                }
            } catch (JSONException e) {
                logError(e);
            }
        }
        // A missing key, or a value that is not an array (logged), falls back to defaultValue.
        return ret != null ? ret : defaultValue;
    }

    protected ConfigNode wrapJson(JSONObject obj) {
        // Hook for subclasses. setJsonObject casts the result to JsonDataStore, so an override
        // must keep returning one.
        return new JsonDataStore(obj);
    }

    @Override
    public final Boolean getBoolean(String key, Boolean defaultValue) {
        return (Boolean) getTyped(key, defaultValue, Boolean.class);
    }

    @Override
    public final JSONObject toJsonObject() {
        // Returns a deep copy, so callers cannot change the store through the result.
        return (JSONObject) deepCopySafe(json);
    }

    @Override
    public final void remove(String key) {
        // Passing null makes putIfChanged remove the key; an absent key compares equal to null,
        // and nothing is written.
        putIfChanged(key, null);
    }

    @Override
    public final void setDouble(String key, Double value) {
        putIfChanged(key, value);
    }

    @Override
    public final void setInteger(String key, Integer value) {
        putIfChanged(key, value);
    }

    @Override
    public final void setLong(String key, Long value) {
        putIfChanged(key, value);
    }

    @Override
    public final void appendToArray(String key, Object value) {
        kindOf(value.getClass());
        try {
            // The current array is rebuilt from its text rather than appended to in place. An
            // in-place change would make the old and new values the same instance, and
            // putIfChanged would then see no change.
            JSONArray jsonArray = json.optJSONArray(key);
            if (jsonArray == null)
                jsonArray = new JSONArray();
            else
                jsonArray = new JSONArray(jsonArray.toString());
            jsonArray.put(value);
            putIfChanged(key, jsonArray);
        } catch (JSONException e) {
            logError(e);
        }
    }

    @Override
    public final void setString(String key, String value) {
        putIfChanged(key, value);
    }

    /** {@code defaultValue} is a json in the text form*/
    @Override
    public ConfigNode getObject(String key, String defaultValue) {
        ConfigNode ret = null;
        if (json.has(key) && json.opt(key) != JSONObject.NULL) {
            try {
                // A value that is not an object makes getJSONObject throw; the error is logged and
                // the default path below runs.
                ret = wrapJson(json.getJSONObject(key));
            } catch (JSONException e) {
                logError(e);
            }
        }
        // When no object was found and a default is given, the parsed default is written under the
        // key, replacing any value that was not an object, and later calls return it. Invalid
        // default text stores an empty object. The returned node shares that stored instance.
        if (ret == null && defaultValue != null) {
            // default item is always a JSONObject
            ret = parseStore(defaultValue);

            // the default item can be not equal null and can fail to conversion
            // if it is empty or not a valid json object the resulting json will still be an object
            putIfChanged(key, ((JsonDataStore) ret).json);
        }
        return ret;
    }

    @Override
    public final String toJsonText() {
        return json.toString();
    }

    @Override
    public final boolean isObject(String key) {
        return json.has(key) && json.optJSONObject(key) != null;
    }

    /** @return is something done */
    protected boolean putIfChanged(String key, Object newItem) {
        boolean ret = false;
        // Returns true only when the map was actually written. Content that compares equal is not
        // rewritten, but an Integer replaced by a Long with the same number counts as a change
        // because jsonEquals compares classes.
        final Object was = json.opt(key);
        try {
            if (!jsonEquals(was, newItem)) {
                if (newItem != null)
                    json.put(key, newItem);
                else
                    json.remove(key);
                ret = true;
            }
        } catch (JSONException e) {
            logError(e);
        }
        return ret;
    }

    protected ConfigNode parseStore(String object) {
        JsonDataStore parsed;
        try {
            // Never returns null: malformed text is logged and an empty store is returned instead.
            parsed = new JsonDataStore(object);
        } catch (JSONException e) {
            logError(e);
            parsed = new JsonDataStore();
        }
        return parsed;
    }

    /** Human readable form */
    public final String serialize() {
        // Goes through appendJson, so the spacing differs from toJsonText, which uses
        // JSONObject.toString.
        return toJsonString(json);
    }

    /**
     freezes current state into a snapshot editor
     */
    public final JsonEditor toSnapshot() throws JSONException {
        // Hands the backing object itself, not a copy, to JsonEditor.
        return new JsonEditor(json);
    }


}
