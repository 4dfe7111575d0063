package com.obrorio.android.config;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.obrorio.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to work with JSONObject but preserve the exact JSON formatting of referenced sub-objects
 * <p/>
 * Minimizes changes to this JSONObject in order to realize requested set of changes
 * <p/>
 * Functionality:
 * 1. any input is expected to be a valid JSON
 * 2. Arbitrary members can be modified to any JSON; a null value removes the member
 * 3. members that have not been selected for modification keep their exact formatting
 * 4. a member set to a non-JSONObject value is overwritten with the new (canonically-formatted) representation
 * 5. a member set to a JSONObject is applied member by member
 * <p/>
 * Exception safety:
 * Method set may throw
 * If set throws, this JsonEditor is corrupt
 */
public final class JsonEditor {
    /**
     * The buffer holds the whole JSON text; every node stores only lengths and relative starts, so
     * any edit to the buffer must be followed by a shift of the affected nodes.
     */
    private StringBuilder buffer = new StringBuilder();
    private ObjectNode    root   = new ObjectNode();

    private Logger logger = Logger.getInstance().forOwner(this);

    /**
     * Creates JsonEditor from scratch (an empty object)
     */
    public JsonEditor() {
        try {
            // Serializing an empty JSONObject leaves the buffer as "{}" with the root marked as an
            // object, so later set calls merge member by member.
            appendValue(buffer, new JSONObject(), root);
        } catch (JSONException e) {
            logger.error(e.getMessage());
            logger.log(e);
        }
    }

    /**
     * Creates JsonEditor
     *
     * @param value initial value; its serialization becomes the starting content of this editor
     */
    public JsonEditor(Object value) throws JSONException {
        // A non-object initial value gives a root whose object flag is false; a later set with a
        // JSONObject then replaces the whole text.
        appendValue(buffer, value, root);
    }

    /**
     * Returns an offset of object in the data buffer
     *
     * @param node node to lookup
     * @return number of character offset of the node
     */
    private static int offsetOf(Node node) {
        // Offsets are rebuilt by walking up to the root: an object's value starts right after its
        // property's prefix, and a property's start is relative to its enclosing object.
        if (node == null) {
            return 0;
        } else if (node instanceof ObjectNode) {
            ObjectNode obj_node = (ObjectNode) node;
            return obj_node.parent == null
                    ? 0
                    : offsetOf(obj_node.parent) + obj_node.parent.prefixLength;
        } else {
            // Any node that is not an ObjectNode is taken to be a Property; a new Node subclass
            // would need its own branch here.
            Property property = (Property) node;
            return offsetOf(property.parent) + property.start;
        }

    }

    /**
     * Returns an escaped input string
     * escaping replaces special characters with sequences of two characters:
     * a backslash followed by a specific character indicating which special character was escaped;
     * other control characters are written as \\uXXXX
     *
     * @param string String to escape
     */
    public static String escape(String string) {
        StringBuilder new_string = new StringBuilder();
        int n = string.length();
        for (int i = 0; i < n; i++) {
            char c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                case '/':
                    new_string.append('\\').append(c);
                    break;
                case '\b':
                    new_string.append("\\b");
                    break;
                case '\f':
                    new_string.append("\\f");
                    break;
                case '\n':
                    new_string.append("\\n");
                    break;
                case '\r':
                    new_string.append("\\r");
                    break;
                case '\t':
                    new_string.append("\\t");
                    break;
                default:
                    if (c <= 31) {
                        new_string.append(String.format("\\u%04x", (int) c));
                    } else {
                        new_string.append(c);
                    }
                    break;
            }
        }
        return new_string.toString();
    }


    /**
     * Shifts a specific property and all properties that follow this property as well as any upstream objects
     *
     * @param property descendant of a shifted object
     * @param delta    length delta to apply to an object
     */
    private void shiftProperty(Property property, int delta) {
        // A zero delta or a missing property ends the walk, so shifting the root object stops at
        // its null parent.
        if (property != null && delta != 0) {
            property.length += delta;

            boolean selected = false;
            // The map keeps insertion order, matching text order, so only properties after this
            // one move; for example inserting 5 characters before a property starting at 10 moves
            // it to 15.
            for (Property next_property : property.parent.properties.values()) {
                if (next_property == property) {
                    selected = true;
                } else if (selected) {
                    next_property.start += delta;
                }
            }

            // The enclosing object grows by the same amount, which in turn shifts its own property
            // and siblings upward.
            shiftObject(property.parent, delta);
        }
    }

    /**
     * Shifts an object and any upstream properties
     *
     * @param object object to shift
     * @param delta  length delta to apply to an object
     */
    private void shiftObject(ObjectNode object, int delta) {
        if (object != null && delta != 0) {
            object.length += delta;
            shiftProperty(object.parent, delta);
        }
    }

    /**
     * Overwrites specific node if possible
     *
     * @param value value to apply on the object
     * @param node  object to which value is applied
     * @throws JSONException thrown if value cannot be serialized
     */
    private void setValue(Object value, ObjectNode node) throws JSONException {
        Property parent = node.parent;

        if (value == null || value == JSONObject.NULL) {
            if (parent == null) {
                throw new IllegalStateException("unable to remove the parent node");
            }

            int offset = offsetOf(parent);
            // The deleted span runs from the property's start to its end, including its leading
            // comma if it had one.
            buffer.delete(offset, offset + parent.length);
            // The property's length is set to zero and every following sibling and ancestor moves
            // back by the removed length before the entry is dropped.
            shiftProperty(parent, -parent.length);
            parent.parent.properties.remove(parent.key);

            Iterator<Map.Entry<String, Property>> itp = parent.parent.properties.entrySet().iterator();
            // If the first remaining property began with a comma, that comma now follows the
            // opening brace, so it is overwritten with a space of equal length to keep all offsets
            // valid.
            if (itp.hasNext()) {
                int ins_offset = offsetOf(itp.next().getValue());
                if (buffer.charAt(ins_offset) == ',') {
                    buffer.replace(ins_offset, ins_offset + 1, " ");
                }
            }

        } else if (!(value instanceof JSONObject)) {
            // The root cannot be replaced by a scalar because it has no property whose value could
            // point to a new node.
            if (parent == null) {
                throw new IllegalStateException("unable to substitute the parent node");
            }

            StringBuilder other = new StringBuilder();
            ObjectNode other_node = new ObjectNode();
            // The value is serialized into a separate buffer so its nodes have offsets relative to
            // its own start and can be reattached.
            appendValue(other, value, other_node);

            int offset = offsetOf(node);
            buffer.replace(offset, offset + node.length, other.toString());

            int old_length = node.length;
            int new_length = other_node.length;

            other_node.parent = parent;
            parent.value = other_node;
            // The old length is restored before shifting so shiftObject adds exactly the
            // difference; for example 4 to 7 characters gives a delta of 3.
            other_node.length = old_length;
            shiftObject(other_node, new_length - old_length);

        } else {
            JSONObject object = (JSONObject) value;

            // A node holding a scalar cannot be merged into, so it is replaced whole by the
            // serialized object.
            if (!node.object) {
                StringBuilder other = new StringBuilder();
                ObjectNode other_node = new ObjectNode();
                appendValue(other, value, other_node);

                int offset = offsetOf(node);
                buffer.delete(offset, offset + node.length);
                buffer.insert(offset, other.toString());

                // A non-object root has no property to attach to: the new object becomes the root.
                if (node.parent == null) {
                    root = other_node;
                    return;
                }

                node.parent.value = other_node;
                other_node.parent = node.parent;

                int old_length = node.length;
                int new_length = other_node.length;

                node.parent.value.length = old_length;
                shiftObject(node.parent.value, new_length - old_length);

            } else {
                for (Iterator itk = object.keys(); itk.hasNext(); ) {
                    String key = (String) itk.next();
                    Property sub_property = node.properties.get(key);

                    if (sub_property != null) {
                        // An existing member is merged recursively, so nested objects keep
                        // unchanged members and their formatting.
                        setValue(object.get(key), sub_property.value);
                    } else {
                        Object sub_value = object.get(key);
                        // A null for a missing member has nothing to remove and is skipped.
                        if (sub_value == null || sub_value == JSONObject.NULL) continue;

                        // build new property
                        StringBuilder other = new StringBuilder();
                        ObjectNode other_node = new ObjectNode();
                        appendValue(other, object.get(key), other_node);

                        StringBuilder prefix = new StringBuilder();
                        // The comma goes before the new member only when the object already has
                        // members, since the member is appended last.
                        if (node.properties.size() != 0) {
                            prefix.append(", ");
                        }
                        prefix.append("\"").append(escape(key)).append("\": ");
                        other.insert(0, prefix.toString());

                        // make room for the new value
                        int offset = offsetOf(node) + node.length - 1;
                        buffer.insert(offset, other.toString());

                        Property new_property = new Property();
                        // The new property starts at zero length so that shiftProperty adds the
                        // whole inserted text to it, its object and all ancestors in one pass.
                        new_property.start = node.length - 1;
                        new_property.parent = node;
                        new_property.length = 0;
                        new_property.value = other_node;
                        other_node.parent = new_property;
                        new_property.prefixLength = prefix.length();
                        new_property.key = key;
                        node.properties.put(key, new_property);
                        shiftProperty(new_property, other.length());
                    }
                }
            }
        }
    }

    /**
     * Appends value to original node.
     * Works by calling itself recursively
     *
     * @param buffer buffer to append json to
     * @param value  value to append
     * @param node   node that receives the offsets and lengths of the appended value
     * @throws JSONException is thrown by JSONObject.
     */
    private static void appendValue(StringBuilder buffer, Object value, ObjectNode node) throws JSONException {
        int start = buffer.length();

        // The object flag is reset first because the node may be reused; only a JSONObject sets it
        // to true.
        node.object = false;
        if (value == null || value == JSONObject.NULL) {
            buffer.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;

            node.object = true;
            buffer.append("{");
            boolean first = true;

            for (Iterator keys = object.keys(); keys.hasNext(); ) {
                String key = (String) keys.next();

                Property property = new Property();
                property.parent = node;

                // A property's start is relative to the start of its enclosing object text, and
                // the range includes the leading comma for all but the first member.
                property.start = buffer.length() - start;
                property.key = key;
                int property_start = buffer.length();
                String escaped = escape(key);

                if (!first) {
                    buffer.append(",");
                }

                buffer.append("\"").append(escaped).append("\" : ");
                property.prefixLength = buffer.length() - property_start;
                node.properties.put(key, property);

                property.value = new ObjectNode();
                property.value.parent = property;
                // Recursion fills nested nodes with offsets relative to their own objects, so they
                // stay valid when the text is later moved.
                appendValue(buffer, object.get(key), property.value);
                property.length = buffer.length() - property_start;

                first = false;
            }
            buffer.append("}");
        } else if (value instanceof String) {
            buffer.append("\"").append(escape(value.toString())).append("\"");
        } else {
            // Numbers, booleans and other values are written with their toString form, without
            // quotes or escaping.
            buffer.append(value);
        }
        node.length = buffer.length() - start;
    }

    /**
     * @see JsonEditor
     */
    public final void set(JSONObject new_values) throws JSONException {
        // Merges into the root; a failure part way leaves the buffer and node tree inconsistent.
        setValue(new_values, root);
    }

    /**
     * Returns the current JSON text
     */
    @Override
    public final String toString() {
        return buffer.toString();
    }

    /**
     * Individual node object
     */
    abstract static class Node {
        int length;
    }

    /**
     * Individual object property
     */
    static final class Property extends Node {
        int    start;
        String key;
        int    prefixLength;
        ObjectNode  parent;
        ObjectNode  value;
    }

    /**
     * Individual container node that may contain any properties
     */
    static final class ObjectNode extends Node {
        LinkedHashMap<String, Property> properties = new LinkedHashMap<String, Property>();
        Property                               parent;
        boolean                                object;
    }
}
