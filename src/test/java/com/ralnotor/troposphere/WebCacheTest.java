/*
 * Tests WebCache end to end and DBThread directly: freshness and offline serving against a server
 * the test starts over files it rewrites, the recently viewed list kept in local storage, the
 * answers a page's WebViewClient gives off the main thread, the metadata search URL, database
 * operations and transactions, and cookies kept across restarts. run and metadata send an
 * operation to DBThread with a DBParamHolder, whose param carries the input and whose value holds
 * the result. restartWebCache clears the static instance so the next use builds WebCache anew.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.DBAction;
import com.ralnotor.troposphere.cache.DBThread;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.cache.WebCacheData;
import com.ralnotor.troposphere.cache.WebCacheMetadata;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;
import com.ralnotor.troposphere.core.History;
import com.ralnotor.troposphere.device.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jsonmap.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebCacheTest extends AppTestCase {

    /**
     * The rule deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pageIsKeptServedWhileFreshAndOpensWithTheServerStopped() throws Exception {
        // A server of this test's own, over files it can change and a port it can close.
        File www = tmp.newFolder("www");
        for (String name : new String[] {"documents.json", "inbox.json"}) {
            Files.copy(new File("stubs/server", name).toPath(), new File(tmp.getRoot(), name).toPath());
        }
        // A name.headers.json file sets the response headers and name.meta.json a title, which
        // comes back inside X-Metadata.
        write(www, "fresh.html.headers.json", "{\"Cache-Control\": \"max-age=600\"}");
        write(www, "fresh.html.meta.json", "{\"title\": \"Fresh\"}");
        write(www, "fresh.html", "<p>one</p>");
        write(www, "plain.html", "<p>one</p>");
        int port;
        // The socket only finds a free port; it closes before StandInServer binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StandInServer own = new StandInServer(port, www);
        own.start();
        String base = "http://localhost:" + port + "/";
        launch();

        open(base + "fresh.html");
        assertTrue(page(), page().endsWith("<p>one</p>"));
        WebCacheMetadata stored = metadata(base + "fresh.html");
        assertEquals(200, stored.statusCode);
        assertEquals(0, stored.flags);
        // max-age=600 seconds × 1000 gives a 600000 ms lifetime.
        assertEquals(600000, stored.freshnessLifetime);
        // date is in epoch milliseconds, set within the last minute.
        assertTrue(System.currentTimeMillis() - stored.date < 60000);
        assertEquals("max-age=600", stored.getHeaders().get("Cache-Control"));
        assertTrue(stored.headers, stored.getHeaders().get("X-Metadata").contains("Fresh"));
        open(base + "plain.html");
        // Without Cache-Control the lifetime is 0, so this page is stale at once.
        assertEquals(0, metadata(base + "plain.html").freshnessLifetime);

        write(www, "fresh.html", "<p>two</p>");
        write(www, "plain.html", "<p>two</p>");
        open(base + "fresh.html");
        // Still fresh: served from the cache though the file now says two.
        assertTrue(page(), page().endsWith("<p>one</p>"));
        open(base + "plain.html");
        // Stale: fetched again and now shows two.
        assertTrue(page(), page().endsWith("<p>two</p>"));

        own.stop();
        open(base + "fresh.html");
        // With the server stopped both pages come from the cache, stale or not.
        assertTrue(page(), page().endsWith("<p>one</p>"));
        open(base + "plain.html");
        assertTrue(page(), page().endsWith("<p>two</p>"));
        open(base + "never.html");
        // A page never stored shows "No connection" instead.
        assertEquals("No connection\n0", page());
    }

    @Test
    public void localstorageKeepsTheRecentlyViewedList() {
        launch();
        open("cached.html");
        CacheResponse list = fetch(History.RECENTLY_VIEWED_URL);
        assertEquals(200, list.getStatusCode());
        // The list is a JSON array whose first entry is the page just opened.
        assertEquals(serverUrl + "cached.html", new JSONArray(list.getStringValue()).getJSONObject(0).get("url"));
        open("action://history/remove_recently_viewed");
        // After removal the stored URL answers 404.
        assertEquals(404, fetch(History.RECENTLY_VIEWED_URL).getStatusCode());
    }

    @Test
    public void pageRequestsAreAnsweredThroughItsWebViewClient() throws Exception {
        launch();
        open("cached.html");
        ViewGroup pages = activity.getNavigationManager().getLayoutManager().getPageLayout();
        WebView page = (WebView) pages.getChildAt(pages.getChildCount() - 1);
        // Action URLs are answered too, as application/json.
        WebResourceResponse action = request(page, "action://history/get_recently_viewed");
        assertEquals(200, action.getStatusCode());
        assertEquals("application/json", action.getMimeType());
        JSONArray list = new JSONArray(new String(action.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(serverUrl + "cached.html", list.getJSONObject(0).get("url"));
        WebResourceResponse stored = request(page, History.RECENTLY_VIEWED_URL);
        assertEquals(200, stored.getStatusCode());
        // The stored URL and the action return the same list.
        assertEquals(list, new JSONArray(new String(stored.getData().readAllBytes(), StandardCharsets.UTF_8)));
    }

    /** The page's request, made off the main thread as a WebView makes it, while the main looper runs. */
    private static WebResourceResponse request(WebView page, String url) throws Exception {
        FutureTask<WebResourceResponse> request = new FutureTask<>(() -> shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url));
        new Thread(request).start();
        // The main looper keeps running while the request waits, so any work it posts to the main
        // thread can finish; idling only after the request ended would hang if it waits on that
        // work.
        while (!request.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // get rethrows a failure of the intercept as an ExecutionException.
        return request.get();
    }

    @Test
    public void metadataSearchAnswersTheStoredMetadataOfMatchingUrls() {
        launch();
        open("cached.html");
        // The url value is matched as part of the stored URL, so /cached.html finds one entry and
        // .html several.
        JSONArray found = new JSONArray(fetch(WebCache.SEARCH_URL + "?url=/cached.html").getStringValue());
        assertEquals(1, found.size());
        assertEquals(serverUrl + "cached.html", found.getJSONObject(0).get("url"));
        assertEquals(200, ((Number) found.getJSONObject(0).get("status_code")).intValue());
        assertTrue(new JSONArray(fetch(WebCache.SEARCH_URL + "?url=.html").getStringValue()).size() > 1);
        // LIMIT caps the count and is accepted in capitals.
        assertEquals(1, new JSONArray(fetch(WebCache.SEARCH_URL + "?url=.html&LIMIT=1").getStringValue()).size());

        // Each query is bad in one way: none at all, url without =, a value holding =, an empty
        // value, a non-numeric limit or an unknown key; each answers 400 with no body.
        for (String query : new String[] {"", "?url", "?url=a=b", "?url=", "?limit=x", "?name=a"}) {
            CacheResponse bad = WebCache.getInstance().get(WebCache.SEARCH_URL + query);
            assertEquals(query, 400, bad.getStatusCode());
            assertEquals(query, 0, bad.getData().length);
        }
    }

    @Test
    public void dbThreadReplacesDeletesAndKeepsVersions() {
        WebCacheSQLiteHelper.getInstance();
        String url = serverUrl + "w3/replaced.html";
        DBThread.make(OperationType.INSERT, new WebCacheMetadata(url, 200, 1, null, 0));
        // A second INSERT for the same URL replaces the first row: status 404 and lifetime 5 are
        // read back, and the search finds one row.
        DBThread.make(OperationType.INSERT, new WebCacheMetadata(url, 404, 2, "{}", 5));
        WebCacheMetadata stored = metadata(url);
        assertEquals(404, stored.statusCode);
        assertEquals(5, stored.freshnessLifetime);
        assertEquals(1, new JSONArray(WebCache.getInstance().get(WebCache.SEARCH_URL + "?url=w3/replaced").getStringValue()).size());
        DBThread.make(OperationType.DELETE, url);
        // After DELETE, GET answers null.
        assertNull(metadata(url));

        DBThread.make(OperationType.UPDATE_VERSION, new Object[] {"w3db", 1});
        DBThread.make(OperationType.UPDATE_VERSION, new Object[] {"w3db", 2});
        // A later UPDATE_VERSION overwrites the earlier one; an unknown name answers null.
        assertEquals(2, run(OperationType.GET_VERSION, "w3db").value);
        assertNull(run(OperationType.GET_VERSION, "w3none").value);
        // GET_DB_NAMES fills the set passed as param and hands it back as value.
        assertTrue(((TreeSet<?>) run(OperationType.GET_DB_NAMES, new TreeSet<String>()).value).contains("w3db"));

        DBParamHolder holder = new DBParamHolder();
        holder.param = (DBAction) h -> h.value = Thread.currentThread();
        DBThread.makeAction(holder);
        // makeAction runs the DBAction on the DBThread, not on the caller's thread.
        assertTrue(holder.value instanceof DBThread);
        assertNotSame(Thread.currentThread(), holder.value);
    }

    @Test
    public void transactionJoinsMetadataDataAndVersionsUntilFinished() throws Exception {
        WebCacheSQLiteHelper.getInstance();
        WebCacheData bodies = new WebCacheData("data");
        // The same steps run twice, first rolled back, then committed.
        for (boolean commit : new boolean[] {false, true}) {
            String url = serverUrl + "w3/" + commit + ".html";
            DBThread.make(OperationType.BEGIN_TRANSACTION);
            DBThread.make(OperationType.INSERT, new WebCacheMetadata(url, 200, System.currentTimeMillis(), "{}", 600000));
            DBThread.make(OperationType.PUT_DATA, new Object[] {bodies, url, "kept".getBytes()});
            DBThread.make(OperationType.UPDATE_VERSION, new Object[] {"w3" + commit, 1});
            // Inside the transaction the insert is already visible to GET.
            assertEquals(200, metadata(url).statusCode);
            DBThread.make(OperationType.FINISH_TRANSACTION, commit);

            CacheResponse response = WebCache.getInstance().get(url);
            // A rollback drops the data, the metadata and the version together.
            assertEquals(commit ? "kept" : "Not found: /w3/false.html", response.getStringValue());
            assertEquals(commit ? 1 : null, run(OperationType.GET_VERSION, "w3" + commit).value);
        }
        // finishing with none open fails that operation alone: the next one still runs
        DBThread.make(OperationType.FINISH_TRANSACTION, true);
        FutureTask<Object> next = new FutureTask<>(() -> run(OperationType.GET_VERSION, "w3true").value);
        // On a separate thread with a 5-second limit, a DBThread left stuck shows up as a
        // TimeoutException instead of a hung test.
        new Thread(next).start();
        assertEquals(1, next.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void cookiesAreSentBackAndSurviveARestart() throws Exception {
        // Clears any WebCache left by an earlier test before the app starts.
        restartWebCache();
        launch();
        assertNull(fetch("cookie.html").getHeaders().get("X-Cookie"));
        // The cookie set by the first answer is sent with the second request.
        assertEquals("visitor=w3", fetch("cookie.html").getHeaders().get("X-Cookie"));
        restartWebCache();
        // The new instance still sends it.
        assertEquals("visitor=w3", fetch("cookie.html").getHeaders().get("X-Cookie"));
    }

    /** A new start of the app's WebCache: its cookies come back from its file. */
    private static void restartWebCache() throws Exception {
        Field instance = WebCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // null as receiver because the field is static.
        instance.set(null, null);
    }

    private static DBParamHolder run(OperationType type, Object param) {
        DBParamHolder holder = new DBParamHolder();
        // param carries the operation's input; the result is read from value after make.
        holder.param = param;
        DBThread.make(type, holder);
        return holder;
    }

    private static WebCacheMetadata metadata(String url) {
        // null when no row exists for the URL, as the DELETE check relies on.
        return (WebCacheMetadata) run(OperationType.GET, url).value;
    }

    private static void write(File dir, String name, String text) throws Exception {
        // Files.write replaces any earlier content.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
