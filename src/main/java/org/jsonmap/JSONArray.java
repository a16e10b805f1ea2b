package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array that is a plain ArrayList; elements are the value types {@link JSONObject} holds.
 */
public class JSONArray extends ArrayList<Object> {

    /** An empty array. */
    public JSONArray() {
    }

    /** Parses JSON text whose top-level value is an array; malformed text throws IllegalArgumentException. */
    public JSONArray(String json) {
        new JSONObject.Parser(json).parseInto(this);
    }

    /** The number of elements. */
    public int length() {
        return size();
    }

    /** The element at index cast to JSONObject (ClassCastException for another type). */
    public JSONObject getJSONObject(int index) {
        return (JSONObject) get(index);
    }

    /** The element at index when it is a JSONObject, else null (also when out of range). */
    public JSONObject optJSONObject(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The string at index; throws IllegalArgumentException when out of range or not a string. */
    public String getString(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("JSONArray[" + index + "] is not a string");
        }
        return (String) value;
    }

    /** Appends the value and returns this array. */
    public JSONArray put(Object value) {
        add(value);
        return this;
    }

    /** The elements as a list of JSONObject (ClassCastException for an element of another type). */
    public List<JSONObject> toJSONList() {
        List<JSONObject> list = new ArrayList<>(size());
        for (Object value : this) {
            list.add((JSONObject) value);
        }
        return list;
    }

    /** UTF-8 bytes of {@link #toString()}. */
    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Compact JSON text of this array. */
    @Override
    public String toString() {
        return toString(0);
    }

    /** JSON text of this array; an indent above 0 puts each member on its own line, indented that much. */
    public String toString(int indent) {
        StringBuilder sb = new StringBuilder();
        JSONObject.write(sb, this, indent, 0);
        return sb.toString();
    }
}
