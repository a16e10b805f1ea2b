/*
 * Tests of the push inbox against the local server's push_inbox endpoints. Each test uses its own
 * product shortname, taken from its method name, so the server's inbox holds only that test's
 * notifications. The @Before method moves AsyncTask work onto a single background thread, so
 * finish() can wait for every inbox request and then settle what they post. Results are read from
 * two places: the persisted env JSON in the "environment" preferences, and the private badge field
 * of the action bar button tagged with inbox.html. changeConfig changes the config for all tests
 * and changes one controller's URL for one test.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnotor.troposphere.pushnotifications.TropoMessagingService;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BadgeButton;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The push inbox: fetched from the stand-in server, counted on the "inbox" button's badge, marked
 * visited by opening its jump URLs and edited by the pushinbox actions.
 */
public class PushInboxTest extends AppTestCase {
    /**
     * Supplies the running method's name, used by product() and by the special case in
     * changeConfig.
     */
    @Rule
    public TestName test = new TestName();

    /**
     * Counts push_inbox.refresh messages delivered to onRefresh.
     */
    private int refreshes;
    /** Runs the inbox requests, so a test can wait for them. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void runRequestsWhereTheTestWaits() {
        // Robolectric's paused default would otherwise hold AsyncTask work back; this executor
        // runs it on a real thread that finish() can wait on.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Waits for the inbox requests begun so far, then for what they post to the main thread. */
    private void finish() throws Exception {
        // The executor has one thread, so an empty task submitted now runs only after every
        // earlier request; get() blocks until then, and settle runs what those requests posted.
        background.submit(() -> { }).get();
        settle();
    }

    /**
     * Registered by name as the string "onRefresh".
     */
    public void onRefresh() {
        refreshes++;
    }

    /** Each test is its own product, so the server's inbox holds only what the test puts there. */
    private String product() {
        // For example, "badgeCountsUnvisitedUpToFivePlus" gives the product
        // "badgecountsunvisiteduptofiveplus".
        return test.getMethodName().toLowerCase();
    }

    @Override
    protected void changeConfig(JSONObject config) {
        config.put("shortname", product());
        // For this one test, the PushInbox controller's inbox_ws_url points at another device's
        // path, which the server refuses. {{product_id}} stays in the URL for the app to fill in.
        if (test.getMethodName().equals("requestSignedForAnotherDeviceIsRefused")) {
            for (JSONObject c : config.getJSONArray("controllers").toJSONList()) {
                if (c.optString("class_name").equals("PushInbox")) {
                    c.put("inbox_ws_url", "push_inbox/{{product_id}}/another-device");
                }
            }
        }
    }

    /** Puts a notification in the server's inbox, as the push sender does; returns its id. */
    private String add(String title, String jumpUrl) throws Exception {
        // POSTs the notification JSON to push_inbox/add and returns the "id" from the reply; the
        // mark_read and delete tests pass these ids to the actions.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "push_inbox/add").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        JSONObject notification = new JSONObject("product_id", product(), "title", title, "jump_url", jumpUrl);
        connection.getOutputStream().write(notification.getBytes());
        return new JSONObject(Utils.readDataFromStream(connection.getInputStream())).getString("id");
    }

    private void push() throws Exception {
        // An empty data push makes the messaging service fetch the inbox; finish waits for that
        // fetch and what it posts.
        Robolectric.setupService(TropoMessagingService.class)
                .onMessageReceived(new RemoteMessage(new HashMap<>(), null));
        finish();
    }

    /** The inbox as saved in the app's preferences: titles, "*" after visited ones. */
    private String inbox() {
        // Missing preferences read as "{}", and a missing push_inbox array reads as empty, giving
        // "". Otherwise the result is e.g. "c* b a*".
        String saved = activity.getSharedPreferences("environment", 0).getString("persist", "{}");
        JSONArray inbox = new JSONObject(saved).getJSONArray("push_inbox");
        StringBuilder text = new StringBuilder();
        for (JSONObject n : inbox == null ? new JSONArray().toJSONList() : inbox.toJSONList()) {
            text.append(text.length() > 0 ? " " : "").append(n.getString("title"))
                    .append(n.optBoolean("visited") ? "*" : "");
        }
        return text.toString();
    }

    /** The badge the action bar's "inbox" button shows (null: none). */
    private String badge() throws Exception {
        // The badge text sits in a private field, so it is read by reflection; null means no badge
        // is shown.
        BadgeButton button = inboxButton(activity.getWindow().getDecorView());
        Field badge = BadgeButton.class.getDeclaredField("badge");
        badge.setAccessible(true);
        return (String) badge.get(button);
    }

    /**
     * Depth-first search of the view tree for the BadgeButton tagged with the real URL of
     * inbox.html; returns null if there is none.
     */
    private static BadgeButton inboxButton(View view) {
        if (view instanceof BadgeButton && Utils.realUrl("inbox.html").equals(view.getTag())) {
            return (BadgeButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BadgeButton button = inboxButton(((ViewGroup) view).getChildAt(i));
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    private static String action(String method, String... ids) {
        JSONArray list = new JSONArray();
        list.addAll(Arrays.asList(ids));
        return Utils.createActionUrl("pushinbox", method, new JSONObject("ids", list));
    }

    @Test
    public void launchPushAndReturnFetchNewNotificationsNewestFirst() throws Exception {
        add("a", "about.html");
        add("b", "help.html");
        NotificationCenter.addObserver(this, "push_inbox.refresh", "onRefresh");
        // Notifications added before launch are all fetched at launch, newest first, with one
        // refresh message.
        launch();
        finish();
        assertEquals("b a", inbox());
        assertEquals(1, refreshes);

        // Only notifications after the newest stored one come back: nothing new, no refresh.
        push();
        assertEquals("b a", inbox());
        assertEquals(1, refreshes);

        add("c", "help.html");
        push();
        assertEquals("c b a", inbox());
        assertEquals(2, refreshes);

        // A push in the background fetches nothing; coming back does.
        controller.pause().stop();
        add("d", "help.html");
        push();
        assertEquals("c b a", inbox());
        // Coming back to the foreground fetches d, the fourth notification, and posts the third
        // refresh.
        controller.restart().resume();
        finish();
        assertEquals("d c b a", inbox());
        assertEquals(3, refreshes);
    }

    @Test
    public void requestSignedForAnotherDeviceIsRefused() throws Exception {
        add("a", "about.html");
        NotificationCenter.addObserver(this, "push_inbox.refresh", "onRefresh");
        launch();
        finish();
        // The refused request leaves the inbox empty, with no badge and no refresh message.
        assertEquals("", inbox());
        assertNull(badge());
        assertEquals(0, refreshes);
    }

    @Test
    public void badgeCountsUnvisitedUpToFivePlus() throws Exception {
        launch();
        finish();
        // With no unvisited notifications, no badge is shown.
        assertNull(badge());
        for (String title : new String[]{"a", "b", "c", "d"}) {
            add(title, "about.html#" + title);
        }
        push();
        // Four unvisited show "4"; a fifth turns the badge into "5+".
        assertEquals("4", badge());
        add("e", "help.html");
        push();
        assertEquals("5+", badge());
    }

    @Test
    public void openingAJumpUrlMarksItsNotificationsVisited() throws Exception {
        add("page", "page2.html#top");
        add("modal", "modal.html");
        add("modal2", "modal.html?from=push");
        add("outside", "http://www.example.com");
        add("about", "about.html");
        launch();
        finish();
        assertEquals("5+", badge());

        // The opened URLs differ from the jump URLs in query, fragment or trailing slash, yet each
        // marks its match visited. Opening modal.html marks both modal entries, and only "about"
        // stays unvisited, hence badge "1".
        open("page2.html?x=1");
        open("modal.html");
        activity.onBackPressed();
        settle();
        open("http://www.example.com/?q=1#top");
        assertEquals("about outside* modal2* modal* page*", inbox());
        assertEquals("1", badge());

        // A notification for the page on show is visited as soon as it arrives.
        add("again", "page2.html");
        // The page on show is still page2 (the outside link did not navigate), so the new
        // notification arrives already visited and the badge stays "1".
        push();
        assertEquals("again* about outside* modal2* modal* page*", inbox());
        assertEquals("1", badge());
    }

    @Test
    public void markReadAndDeleteActionsSaveAndUpdateTheBadge() throws Exception {
        String a = add("a", "about.html");
        String b = add("b", "help.html");
        String c = add("c", "help.html");
        launch();
        finish();
        // mark_read marks a and c, leaving b as the only unvisited one, so the badge shows "1".
        assertEquals(200, fetch(action("mark_read", a, c)).getStatusCode());
        assertEquals("c* b a*", inbox());
        assertEquals("1", badge());

        // Deleting b and c leaves only the visited a, so no badge is shown.
        assertEquals(200, fetch(action("delete", b, c)).getStatusCode());
        assertEquals("a*", inbox());
        assertNull(badge());

        // Without params, delete answers 404 and the inbox is left unchanged.
        assertEquals(404, fetch("action://pushinbox/delete").getStatusCode());
        assertEquals("a*", inbox());
    }
}
