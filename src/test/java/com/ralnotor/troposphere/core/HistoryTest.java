/*
 * Checks History through its two public steps: getJumpState for a URL, and add for the response of
 * that jump. It covers which transition a URL gets under a config of four ordered rules, and which
 * pages are kept on the stack. The jump helper follows the same sequence an app jump would: it
 * asks for the state first, then adds a response that carries that state and an X-Metadata header.
 */
package com.ralnotor.troposphere.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.ralnotor.troposphere.AppTestCase;
import com.ralnotor.troposphere.cache.CacheResponse;

import java.util.Collections;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * History's rules: which transition a jump gets, and what enters the stack.
 */
public class HistoryTest extends AppTestCase {
    private History history;

    @Override
    protected void changeConfig(JSONObject config) {
        // a.html matches both "^/a" rules, and the asserts expect the first one (push, layer 1,
        // black). The "deep" rule names no type, so its type must come from its layer compared
        // with the current page's layer.
        config.put("transitions", new JSONArray("[{\"match\": {\"regex\": \"^/a\"},"
                + " \"transition\": {\"type\": \"push\", \"layer\": 1, \"background\": {\"color\": \"#000000\"}}},"
                + " {\"match\": {\"regex\": \"deep\"}, \"transition\": {\"layer\": 2, \"back\": \"slide\"}},"
                + " {\"match\": {\"regex\": \"^/a\", \"layout\": \"tablet\"}, \"transition\": {\"type\": \"fade\"}},"
                + " {\"match\": {\"regex\": \"^/m\"}, \"transition\": {\"type\": \"modal\"}}]"));
        config.put("history_channels_enabled", false);
    }

    @Before
    public void newHistory() {
        launch();
        history = new History(activity);
    }

    private CacheResponse jump(String path, String metadata) {
        JSONObject state = history.getJumpState(serverUrl + path);
        CacheResponse response = new CacheResponse(serverUrl + path, new byte[0], 200, "text/html");
        response.setHeaders(Collections.singletonMap("X-Metadata", metadata));
        // add writes into this same state object, as the history_name on b.state later shows.
        response.state = state;
        history.add(response);
        return response;
    }

    @Test
    public void transitionsMatchInOrderAndLayersDecideTheType() {
        JSONObject first = history.getJumpState(serverUrl + "a.html");
        assertEquals("push", first.search("transition.type"));
        assertEquals(Color.BLACK, first.search("transition.color"));
        assertEquals(serverUrl + "a.html", first.get("url"));
        jump("a.html", "{}");

        JSONObject deeper = history.getJumpState(serverUrl + "a/deep.html");
        // Layer 2 over the current page's layer 1 gives layer_up.
        assertEquals("layer_up", deeper.search("transition.type"));
        assertEquals(2, (int) deeper.search("transition.layer", 0));
        jump("a/deep.html", "{}");

        JSONObject back = history.getJumpState(History.BACK_URL);
        assertEquals(serverUrl + "a.html", back.get("url"));
        // Going back from layer 2 to layer 1 gives layer_down, and the back style "slide" comes
        // from the rule of the page being left.
        assertEquals("layer_down", back.search("transition.type"));
        assertEquals("slide", back.search("transition.back"));
        assertEquals(true, back.search("transition.is_back_jump"));

        JSONObject other = history.getJumpState(serverUrl + "other.html");
        // No rule matches, so there is no type and the background falls back to white.
        assertNull(other.search("transition.type"));
        assertEquals(Color.WHITE, other.search("transition.color"));
        assertEquals("modal", history.getJumpState(serverUrl + "m.html").search("transition.type"));
    }

    @Test
    public void onlyNewPushedPagesEnterTheStack() {
        CacheResponse a = jump("a.html", "{}");
        assertFalse(history.isBackPossible(a));
        jump("a.html", "{}");
        jump("m.html", "{}");
        jump("x.html", "{\"history\": {\"ignore\": true}}");
        // The repeat of a.html, the modal page and the page whose metadata says ignore are all
        // left off the stack.
        assertEquals(1, history.size());
        CacheResponse next = new CacheResponse(serverUrl + "b.html", null, 200);
        next.state = new JSONObject();
        // A response with an empty state may go back, because the stack already holds a.html.
        assertTrue(history.isBackPossible(next));

        CacheResponse b = jump("b.html", "{\"history\": {\"name\": \"B\"}}");
        assertEquals("B", b.state.get("history_name"));
        assertEquals(2, history.size());
        assertTrue(history.isBackPossible(b));
        assertEquals(serverUrl + "b.html", history.getJumpState(History.CURRENT_URL).get("url"));
    }
}
