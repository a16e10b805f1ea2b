/*
 * Robolectric tests that launch the app against the local test server and drive it as a user
 * would: opening URLs, fetching action URLs, calling handleUrl and pressing back. They check the
 * shown page and title, the history.disallow_back flag in env, the layout's views and the intents
 * the activity starts. posted records NotificationCenter messages only for the external-link test,
 * which registers onMessage itself.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.History;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;

/**
 * The app's core jobs, run as a person would: start, jumps, recently viewed, actions, errors and
 * outside links, share.
 */
public class NavigationTest extends AppTestCase {

    /**
     * Each entry is "name extra", so a single toString comparison checks both the message name and
     * its payload.
     */
    private final ArrayList<String> posted = new ArrayList<>();

    /**
     * Registered by name as the string "onMessage", so the name and signature must stay as they
     * are.
     */
    public void onMessage(NotificationCenter.AppMessage message) {
        posted.add(message.name + " " + message.extra);
    }

    /**
     * Reads history.disallow_back from env, defaulting to false when unset; true marks the shown
     * page as the bottom of its stack.
     */
    private boolean disallowBack() {
        return Environment.env.searchBoolean("history.disallow_back", false);
    }

    @Test
    public void startShowsFirstPageWithItsTitle() {
        launch();
        assertTrue(page(), page().startsWith(serverUrl + "index.html"));
        assertEquals("Home", title());
    }

    @Test
    public void jumpsGoBackOpenModalsAndFinishOnFirstPage() {
        launch();
        LayoutManager layout = activity.getNavigationManager().getLayoutManager();
        // The first page is the bottom of its stack, so back is disallowed there.
        assertTrue(disallowBack());

        open("page2.html");
        assertTrue(page().startsWith(serverUrl + "page2.html"));
        assertFalse(disallowBack());

        open("modal.html");
        assertTrue(layout.isModalMode());
        assertTrue(page().startsWith(serverUrl + "modal.html"));
        // a replacing jump to a second modal is refused, and later jumps still go
        activity.getNavigationManager().handleUrl("modal.html", true);
        settle();
        // The overlay layout stays invisible while a modal is shown and becomes visible again once
        // back closes it.
        assertEquals(View.INVISIBLE, layout.getOverlayLayout().getVisibility());
        activity.onBackPressed();
        settle();
        assertFalse(layout.isModalMode());
        assertEquals(View.VISIBLE, layout.getOverlayLayout().getVisibility());
        assertTrue(page().startsWith(serverUrl + "page2.html"));

        activity.onBackPressed();
        settle();
        assertTrue(page().startsWith(serverUrl + "index.html"));
        assertTrue(disallowBack());
        // After going back to index, the main frame holds one child, so the pages above were
        // removed rather than merely hidden.
        assertEquals(1, layout.getMainFrame().getChildCount());

        // Back on the bottom page of the stack finishes the activity.
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyChannelsKeepSeparateStacks() {
        launch();
        open("page2.html");
        open("about.html");
        // "about" starts its own stack, so back is not possible there.
        assertTrue(disallowBack());
        open("index.html");
        // back in the "home" channel returns to page2, the top of that stack before about.
        activity.onBackPressed();
        settle();
        assertTrue(page().startsWith(serverUrl + "page2.html"));
    }

    @Test
    public void recentlyViewedListsNewestFirstAndRemoves() {
        launch();
        // Removing with no params clears the whole list, so the counts below see only this test's
        // pages.
        fetch("action://history/remove_recently_viewed");
        open("page2.html");
        open("index.html");
        // Newest first: index.html, opened last, is at 0; each entry also keeps the page title.
        JSONArray list = new JSONArray(fetch("action://history/get_recently_viewed").getStringValue());
        assertEquals(2, list.size());
        assertEquals(serverUrl + "index.html", list.getJSONObject(0).get("url"));
        assertEquals("Page 2", list.getJSONObject(1).get("title"));

        // With a url param, only that entry is removed; without one, all are removed, leaving
        // "[]".
        fetch(Utils.createActionUrl("history", "remove_recently_viewed", new JSONObject("url", serverUrl + "index.html")));
        list = new JSONArray(fetch("action://history/get_recently_viewed").getStringValue());
        assertEquals(1, list.size());
        fetch("action://history/remove_recently_viewed");
        assertEquals("[]", fetch("action://history/get_recently_viewed").getStringValue());
    }

    @Test
    public void recentlyViewedKeepsTenAndMovesRevisitsToTop() {
        launch();
        fetch("action://history/remove_recently_viewed");
        // Twelve distinct URLs, n=0 to n=11, leave the ten newest: n=11 down to n=2. Reopening n=3
        // moves it to the front, giving n=3, n=11, n=10, so index 2 holds n=10 and the size stays
        // 10.
        for (int i = 0; i < 12; i++) {
            open("page2.html?n=" + i);
        }
        open("page2.html?n=3");
        JSONArray list = new JSONArray(fetch("action://history/get_recently_viewed").getStringValue());
        assertEquals(10, list.size());
        assertEquals(serverUrl + "page2.html?n=3", list.getJSONObject(0).get("url"));
        assertEquals(serverUrl + "page2.html?n=10", list.getJSONObject(2).get("url"));
    }

    @Test
    public void actionsReachTheirHandlers() {
        launch();
        // env set stores 7 under the dotted path a.b.c, and env get returns it as the string "7".
        CacheResponse set = fetch(Utils.createActionUrl("env", "set", new JSONObject("path", "a.b.c", "value", 7)));
        assertEquals(200, set.getStatusCode());
        assertEquals("7", fetch(Utils.createActionUrl("env", "get", new JSONObject("path", "a.b.c"))).getStringValue());
        // The response URL is the action's own.
        assertTrue(set.getURL().startsWith("action://env/set"));

        int sent = DeviceDataManager.getInstance().sent.size();
        // A devicedata send adds exactly one payload to sent before fetch returns.
        assertEquals(200, fetch(Utils.createActionUrl("devicedata", "send", new JSONObject("k", "v"))).getStatusCode());
        assertEquals(sent + 1, DeviceDataManager.getInstance().sent.size());

        // An unknown host, an unknown method and a URL with no method all answer 404.
        assertEquals(404, fetch("action://nohost/get").getStatusCode());
        assertEquals(404, fetch("action://history/unknown").getStatusCode());
        assertEquals(404, fetch("action://history").getStatusCode());
        // env "get" without its "path" rejects the params.
        assertEquals(400, fetch("action://env/get").getStatusCode());
    }

    @Test
    public void missingPagesShowTheErrorAndOutsideLinksLeaveTheApp() {
        launch();
        NotificationCenter.addObserver(this, "navigation.external_jump", "onMessage");
        // The error page shows the title and the status code, separated by a newline.
        open("missing.html");
        assertEquals("Page not found\n404", page());

        // An outside URL starts an ACTION_VIEW intent and posts navigation.external_jump with the
        // url. The app's own view stays on the error page.
        open("http://www.example.com/page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.com/page", intent.getDataString());
        assertEquals("[navigation.external_jump {\"url\":\"http://www.example.com/page\"}]", posted.toString());
        assertEquals("Page not found\n404", page());
    }

    @Test
    public void noServerShowsConnectionError() {
        launch();
        // Nothing listens on port 1, so the connection fails, and the error page shows status 0.
        open("http://localhost:1/page.html");
        assertEquals("No connection\n0", page());
    }

    @Test
    public void shareStartsChooserWithTitleAndUrl() {
        launch();
        // Opening the share action URL starts a chooser titled "Share with". Its inner intent's
        // text is the title, a space, then the url, and the assertNull below confirms that only
        // the chooser was started.
        open(Utils.createActionUrl("shareactions", "share", new JSONObject("title", "Hi", "url", "http://x.org/")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi http://x.org/", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
