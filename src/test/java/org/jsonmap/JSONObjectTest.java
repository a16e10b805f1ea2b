/*
 * Exercises the org.jsonmap types directly, without the app. It checks how parsed values are typed
 * and survive a round trip, which getters throw where opt getters fall back, and how search paths
 * walk keys and [index] steps.
 */
package org.jsonmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class JSONObjectTest {

    /**
     * Passes only if the parse throws IllegalArgumentException; fail() raises an AssertionError,
     * which this catch does not swallow.
     */
    private static void assertRejected(Runnable parse) {
        try {
            parse.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void parsesTypesAndWritesThemBack() {
        // The asserts expect numbers typed by their text: 1 as an Integer, 12345678901 (beyond int
        // range) as a Long, and -1.5e2 as a Double of -150.0.
        JSONObject json = new JSONObject("{\"i\": 1, \"l\": 12345678901, \"d\": -1.5e2, \"s\": \"a\\\"\\u00e9\\n\","
                + " \"b\": true, \"n\": null, \"a\": [1, {\"x\": []}]}");
        assertEquals(1, json.get("i"));
        assertEquals(12345678901L, json.get("l"));
        assertEquals(-150.0, json.get("d"));
        assertEquals("a\"\u00e9\n", json.get("s"));
        assertTrue(json.has("n"));
        assertNull(json.get("n"));
        assertTrue(json.get("a") instanceof JSONArray);
        assertTrue(json.getJSONArray("a").get(1) instanceof JSONObject);
        // Round trips through both the text form and the byte form must give an equal object.
        assertEquals(json, new JSONObject(json.toString()));
        assertEquals(json, new JSONObject(json.getBytes()));
        assertEquals("q\\\"\\\\\\n", JSONObject.escape("q\"\\\n"));
        assertEquals("{\"k\":[1,\"v\"]}", new JSONObject("k", Arrays.asList(1, "v")).toString());
        // Rejected in turn: a trailing comma, a misspelt literal, an array where an object is
        // expected, and text after a complete array.
        assertRejected(() -> new JSONObject("{\"a\": 1,}"));
        assertRejected(() -> new JSONObject("{\"a\": tru}"));
        assertRejected(() -> new JSONObject("[1]"));
        assertRejected(() -> new JSONArray("[1] x"));
    }

    @Test
    public void getThrowsWhereOptDefaults() {
        // Built from key/value pairs; the Long 2 still reads back through getInt.
        JSONObject json = new JSONObject("s", "text", "i", 2L, "o", new JSONObject());
        assertEquals(2, json.getInt("i"));
        assertRejected(() -> json.getString("i"));
        assertRejected(() -> json.getString("missing"));
        // A missing key gives null from getJSONObject but throws from getString. A value of the
        // wrong type makes getJSONObject throw ClassCastException, while the opt getters give
        // null.
        assertNull(json.getJSONObject("missing"));
        assertEquals("", json.optString("missing"));
        assertEquals("d", json.optString("missing", "d"));
        assertFalse(json.optBoolean("missing"));
        assertTrue(json.optBoolean("missing", true));
        assertNull(json.optJSONObject("s"));
        assertNull(json.optJSONArray("o"));
        try {
            json.getJSONObject("s");
            fail();
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void pathsWalkKeysAndIndexes() {
        JSONObject json = new JSONObject("{\"controllers\": [{}, {\"url\": \"u\", \"m\": [[0, {\"c\": true}]]}],"
                + " \"transition\": {\"layer\": 2}}");
        assertEquals("u", json.searchString("controllers[1].url"));
        assertEquals(true, json.search("controllers[1].m[0][1].c"));
        assertEquals(2, (int) json.search("transition.layer", 0));
        assertEquals(0, (int) json.search("transition.none", 0));
        // An index past the end, or a step into a number, gives null rather than throwing.
        assertNull(json.search("controllers[5].url"));
        assertNull(json.search("transition.layer.deeper"));
        assertTrue(json.searchBoolean("controllers[1].m[0][1].c", false));
        assertEquals(new JSONObject("layer", 2), json.searchJSONObject("transition"));
        assertEquals(2, json.searchJSONArray("controllers").length());
    }
}
