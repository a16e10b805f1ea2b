package org.jsonmap;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A JSON object that is a plain HashMap: values are String, Integer, Long, Double, Boolean,
 * JSONObject, JSONArray or null (JSON null); any other value is allowed and is written out as a
 * quoted string. Parses and writes JSON text itself.
 */
public class JSONObject extends HashMap<String, Object> {

    /** An empty object. */
    public JSONObject() {
    }

    /** Parses JSON text whose top-level value is an object; malformed text throws IllegalArgumentException. */
    public JSONObject(String json) {
        new Parser(json).parseInto(this);
    }

    /** Parses UTF-8 JSON bytes whose top-level value is an object. */
    public JSONObject(byte[] json) {
        this(json == null ? null : new String(json, StandardCharsets.UTF_8));
    }

    /** A shallow copy of the given map, keys turned into strings. */
    public JSONObject(Map<?, ?> map) {
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                super.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /** An object from alternating keys and values: {@code new JSONObject("name", n, "text", t)}. */
    public JSONObject(Object... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Key without a value: " + keyValuePairs[keyValuePairs.length - 1]);
        }
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            super.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
        }
    }

    /** Stores the value under key and returns this object (not the previous value). */
    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /** Whether the key is present (its value may be null). */
    public boolean has(String key) {
        return containsKey(key);
    }

    /** The value under key, or null. */
    public Object opt(String key) {
        return get(key);
    }

    /** The string under key; throws IllegalArgumentException when missing or not a string. */
    public String getString(String key) {
        return (String) require(key, get(key), String.class);
    }

    /** The number under key as an int; throws IllegalArgumentException when missing or not a number. */
    public int getInt(String key) {
        return ((Number) require(key, get(key), Number.class)).intValue();
    }

    /** The object under key, or null when missing; another type throws ClassCastException. */
    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key);
    }

    /** The array under key, or null when missing; another type throws ClassCastException. */
    public JSONArray getJSONArray(String key) {
        return (JSONArray) get(key);
    }

    /** The value under key as a string, "" when missing or null. */
    public String optString(String key) {
        return optString(key, "");
    }

    /** The value under key as a string (numbers and booleans written out), def when missing or null. */
    public String optString(String key, String def) {
        return asString(get(key), def);
    }

    /** The boolean under key, false when missing. */
    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    /** The boolean (or "true"/"false" string) under key, def otherwise. */
    public boolean optBoolean(String key, boolean def) {
        return asBoolean(get(key), def);
    }

    /** The object under key, or null when missing or of another type. */
    public JSONObject optJSONObject(String key) {
        Object value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The array under key, or null when missing or of another type. */
    public JSONArray optJSONArray(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * The value at a path of dot-separated keys with optional indexes, e.g.
     * {@code controllers[2].search_url} or {@code a.b[0][1].c}; null when any step is missing.
     */
    public Object search(String path) {
        Object current = this;
        for (String step : path.split("\\.", -1)) {
            int bracket = step.indexOf('[');
            String key = bracket < 0 ? step : step.substring(0, bracket);
            if (!key.isEmpty()) {
                current = current instanceof Map ? ((Map<?, ?>) current).get(key) : null;
            }
            while (bracket >= 0 && current != null) {
                int close = step.indexOf(']', bracket);
                if (close < 0) {
                    throw new IllegalArgumentException("Missing ']' in path: " + path);
                }
                int index = Integer.parseInt(step.substring(bracket + 1, close).trim());
                List<?> list = current instanceof List ? (List<?>) current : null;
                current = list != null && index >= 0 && index < list.size() ? list.get(index) : null;
                bracket = step.indexOf('[', close);
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /** The value at path (see {@link #search(String)}), or def when missing or null. */
    @SuppressWarnings("unchecked")
    public <T> T search(String path, T def) {
        Object value = search(path);
        return value == null ? def : (T) value;
    }

    /** The value at path as a string (numbers and booleans written out), or null when missing. */
    public String searchString(String path) {
        return asString(search(path), null);
    }

    /** The boolean (or "true"/"false" string) at path, def otherwise. */
    public boolean searchBoolean(String path, boolean def) {
        return asBoolean(search(path), def);
    }

    /** The array at path, or null when missing or of another type. */
    public JSONArray searchJSONArray(String path) {
        Object value = search(path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /** The object at path, or null when missing or of another type. */
    public JSONObject searchJSONObject(String path) {
        Object value = search(path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** UTF-8 bytes of {@link #toString()}. */
    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Compact JSON text of this object. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, this, 0, 0);
        return sb.toString();
    }

    /** Escapes a string for use between the quotes of a JSON string (the quotes are not added). */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        escapeInto(sb, s);
        return sb.toString();
    }

    private static Object require(String key, Object value, Class<?> type) {
        if (value == null) {
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] not found");
        }
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a " + type.getSimpleName());
        }
        return value;
    }

    private static String asString(Object value, String def) {
        if (value == null) {
            return def;
        }
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    private static boolean asBoolean(Object value, boolean def) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value instanceof String ? (String) value : "";
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        return def;
    }

    /**
     * Writes a value as JSON: maps as objects, collections and arrays as arrays, any value that is
     * not a JSON type as a quoted String.valueOf. An indent above 0 puts each member on its own line.
     */
    static void write(StringBuilder sb, Object value, int indent, int level) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            quote(sb, (String) value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            writeMembers(sb, ((Map<?, ?>) value).entrySet().iterator(), true, indent, level);
        } else if (value instanceof Collection) {
            writeMembers(sb, ((Collection<?>) value).iterator(), false, indent, level);
        } else if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            writeMembers(sb, items.iterator(), false, indent, level);
        } else {
            quote(sb, String.valueOf(value));
        }
    }

    private static void writeMembers(StringBuilder sb, Iterator<?> items, boolean isMap, int indent, int level) {
        sb.append(isMap ? '{' : '[');
        boolean first = true;
        while (items.hasNext()) {
            Object item = items.next();
            if (!first) {
                sb.append(',');
            }
            first = false;
            newLine(sb, indent, level + 1);
            if (isMap) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
                quote(sb, String.valueOf(entry.getKey()));
                sb.append(indent > 0 ? ": " : ":");
                item = entry.getValue();
            }
            write(sb, item, indent, level + 1);
        }
        if (!first) {
            newLine(sb, indent, level);
        }
        sb.append(isMap ? '}' : ']');
    }

    private static void newLine(StringBuilder sb, int indent, int level) {
        if (indent > 0) {
            sb.append('\n');
            for (int i = 0; i < indent * level; i++) {
                sb.append(' ');
            }
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        escapeInto(sb, s);
        sb.append('"');
    }

    private static void escapeInto(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
    }

    /** Reads JSON text: objects become JSONObject, arrays JSONArray, whole numbers Integer or Long. */
    static final class Parser {
        private final String s;
        private int pos;

        Parser(String text) {
            if (text == null) {
                throw new IllegalArgumentException("No JSON text");
            }
            s = text;
            pos = s.startsWith("\uFEFF") ? 1 : 0;
        }

        /** Parses the whole text into target, a JSONObject or JSONArray matching the top-level value. */
        void parseInto(Object target) {
            skipSpace();
            if (target instanceof JSONObject) {
                readObject((JSONObject) target);
            } else {
                readArray((JSONArray) target);
            }
            skipSpace();
            if (pos < s.length()) {
                throw error("end of text");
            }
        }

        private Object readValue() {
            skipSpace();
            switch (peek()) {
                case '{': return readObject(new JSONObject());
                case '[': return readArray(new JSONArray());
                case '"': return readString();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default: return readNumber();
            }
        }

        private JSONObject readObject(JSONObject target) {
            expect('{');
            skipSpace();
            if (peek() == '}') {
                pos++;
                return target;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw error("a key");
                }
                String key = readString();
                skipSpace();
                expect(':');
                target.put(key, readValue());
                skipSpace();
                if (peek() == '}') {
                    pos++;
                    return target;
                }
                expect(',');
            }
        }

        private JSONArray readArray(JSONArray target) {
            expect('[');
            skipSpace();
            if (peek() == ']') {
                pos++;
                return target;
            }
            while (true) {
                target.add(readValue());
                skipSpace();
                if (peek() == ']') {
                    pos++;
                    return target;
                }
                expect(',');
            }
        }

        private String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = peek();
                pos++;
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > s.length()) {
                            throw error("four hex digits");
                        }
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("four hex digits");
                        }
                        pos += 4;
                        break;
                    default:
                        pos--;
                        throw error("an escape character");
                }
            }
        }

        private Object readNumber() {
            int start = pos;
            boolean decimal = false;
            if (pos < s.length() && s.charAt(pos) == '-') {
                pos++;
            }
            if (pos < s.length() && s.charAt(pos) == '0') {
                pos++;
            } else {
                digits();
            }
            if (pos < s.length() && s.charAt(pos) == '.') {
                pos++;
                digits();
                decimal = true;
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                digits();
                decimal = true;
            }
            String text = s.substring(start, pos);
            if (decimal) {
                return Double.valueOf(text);
            }
            try {
                long n = Long.parseLong(text);
                return n == (int) n ? (Object) (int) n : (Object) n;
            } catch (NumberFormatException e) {
                return new BigInteger(text);
            }
        }

        private void digits() {
            int start = pos;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                pos++;
            }
            if (pos == start) {
                throw error("a value");
            }
        }

        private Object literal(String word, Object value) {
            if (!s.startsWith(word, pos)) {
                throw error("a value");
            }
            pos += word.length();
            return value;
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("'" + c + "'");
            }
            pos++;
        }

        private char peek() {
            if (pos >= s.length()) {
                throw error("more text");
            }
            return s.charAt(pos);
        }

        private void skipSpace() {
            while (pos < s.length() && " \t\n\r".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
        }

        private IllegalArgumentException error(String expected) {
            return new IllegalArgumentException("Malformed JSON at position " + pos + ": expected " + expected);
        }
    }
}
