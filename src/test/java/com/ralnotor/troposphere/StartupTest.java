/*
 * Tests start-up before pages can be served: extracting three cache files bundled as assets,
 * stopping when storage is short, serving pages from those files, and validating or asking for the
 * expansion file. BundledAssets, a Robolectric shadow, answers AssetManager.open from a static map
 * of bytes and falls back to the real method for other names, so tests fill that map before
 * launch. bundle builds three vectors whose i-th records belong together: a URL, its stored
 * metadata and its body. newProcess resets static state each test would otherwise inherit from the
 * one before.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.google.android.vending.expansion.downloader.Helpers;
import com.ralnotor.troposphere.cache.CacheIO;
import com.ralnotor.troposphere.cache.CacheIOKt;
import com.ralnotor.troposphere.utils.Config;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.*;

/** Start-up data: the bundled databases, the bundled cache and the expansion file. */
@org.robolectric.annotation.Config(shadows = StartupTest.BundledAssets.class)
public class StartupTest extends AppTestCase {
    /**
     * URLs, metadata and bodies, in the order bundle fills them.
     */
    private static final String[] NAMES = {"webcache_urls.bin", "webcache_meta.bin", "webcache_data.bin"};

    /** Assets as an apk with bundled databases would have them (the app ships none). */
    @Implements(AssetManager.class)
    public static class BundledAssets extends ShadowArscAssetManager14 {
        /**
         * Static so tests can fill it before the shadow exists; keys carry the "database/" prefix
         * that bundleInAssets adds.
         */
        static final Map<String, byte[]> files = new HashMap<>();
        @RealObject AssetManager real;

        @Implementation
        protected InputStream open(String name) throws IOException {
            byte[] data = files.get(name);
            // Names not in the map go to the real open, so the app's own assets still load.
            return data != null ? new ByteArrayInputStream(data) : reflector(Real.class, real).open(name);
        }

        @ForType(AssetManager.class)
        interface Real {
            @Direct InputStream open(String name) throws IOException;
        }
    }

    /** The three FastVectors: int 2 the count, then count+1 offsets, then the records. */
    private static byte[] vector(String... records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(records.length);
        // Three header ints plus count + 1 offsets come first, so the first record starts at (3 +
        // count + 1) × 4; for three records that is 28.
        int at = (4 + records.length) * 4;
        for (String r : records) {
            out.writeInt(at);
            // Offsets count String length, and writeBytes writes one byte per char, so they agree
            // only for chars below 256.
            at += r.length();
        }
        // The closing offset marks where the last record ends, so record i spans offset i up to
        // offset i + 1.
        out.writeInt(at);
        for (String r : records) {
            out.writeBytes(r);
        }
        return bytes.toByteArray();
    }

    private Map<String, byte[]> bundle() throws IOException {
        String[] urls = new String[3], meta = new String[3], bodies = new String[3];
        for (int i = 0; i < 3; i++) {
            // Names a, b and c, one per index.
            String name = "abc".substring(i, i + 1);
            urls[i] = serverUrl + "bundle/" + name + ".html";
            // The page title travels as a JSON string in the X-Metadata header, which
            // webCacheServesPagesOfTheExtractedBundle reads back as "Bundled b".
            meta[i] = new JSONObject("status_code", 200, "headers", new JSONObject("Content-Type", "text/html",
                    "X-Metadata", new JSONObject("title", "Bundled " + name).toString())).toString();
            bodies[i] = "<p>bundled " + name + "</p>";
        }
        Map<String, byte[]> files = new HashMap<>();
        files.put(NAMES[0], vector(urls));
        files.put(NAMES[1], vector(meta));
        files.put(NAMES[2], vector(bodies));
        return files;
    }

    private void bundleInAssets() throws IOException {
        bundle().forEach((name, data) -> BundledAssets.files.put("database/" + name, data));
    }

    /** The main expansion file with one entry; bad: its stored CRC is wrong. */
    private File expansionFile(boolean bad) throws IOException {
        File file = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(),
                "main.1." + RuntimeEnvironment.getApplication().getPackageName() + ".obb"));
        file.getParentFile().mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("data.txt"));
            zip.write("expansion data".getBytes());
        }
        byte[] zip = bytes.toByteArray();
        for (int i = 0; bad && i < zip.length; i++) {
            // Bytes P, K, 1, 2 start a central directory header in the ZIP format; its CRC-32
            // field sits 16 bytes in, and flipping its lowest bit breaks the checksum.
            if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 1 && zip[i + 3] == 2) {
                zip[i + 16] ^= 1;
                // Clearing bad ends the search after the first flip.
                bad = false;
            }
        }
        Files.write(file.toPath(), zip);
        JSONObject config = Config.getAsMap();
        // The configured size matches the file written, so validation can fail on the CRC alone.
        config.put("expansion_file_size", zip.length);
        Config.load(config);
        return file;
    }

    /**
     * A new process: no download was asked for, the apk bundles nothing, and CacheIO's app (the
     * first of the test process) is this test's.
     */
    @Before
    public void newProcess() throws Exception {
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        // mBase is ContextWrapper's private base context; replacing it makes the app object
        // CacheIO holds work through this test's context.
        base.set(CacheIOKt.getApp(), RuntimeEnvironment.getApplication().getBaseContext());
        Field state = DownloaderService.class.getDeclaredField("sState");
        state.setAccessible(true);
        // A static field, so without this reset the state left by an earlier test would carry
        // over.
        state.setInt(null, 0);
        // Drops bundled files put there by an earlier test.
        BundledAssets.files.clear();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.download_status)).getText().toString();
    }

    @Test
    public void bundledDatabasesAreExtractedThenTheAppStarts() throws Exception {
        File obb = expansionFile(false);
        bundleInAssets();
        // Free storage is registered for "/" here only; the next test leaves it out and gets the
        // shortage dialog.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        launch();
        // Extraction runs on a thread of its own: the looper can be quiet before it is done.
        for (int i = 0; i < 20 && activity.getNavigationManager() == null; i++) {
            settle();
        }
        assertEquals("Extracting database", status());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        for (String name : NAMES) {
            assertArrayEquals(BundledAssets.files.get("database/" + name), Files.readAllBytes(CacheIO.getCacheFile(name).toPath()));
        }
        // A stored version of 1 marks the extraction done; the next test sets it by hand to skip
        // extraction.
        assertEquals(1, CacheIOKt.preferences().getInt("version", 0));
        // The expansion file is gone after start-up.
        assertFalse(obb.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertTrue(page().startsWith(serverUrl + "index.html"));
    }

    @Test
    public void startIsImmediateWhenExtractedAndStopsWhenStorageIsShort() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0).edit().putInt("version", 1).commit();
        // Only create() runs, yet the manager already exists: with version 1 stored there is
        // nothing to wait for.
        activity = Robolectric.buildActivity(TroposphereActivity.class).create().get();
        assertNotNull(activity.getNavigationManager());

        RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0).edit().clear().commit();
        bundleInAssets();
        launch();
        assertEquals("Not enough free storage to extract the database.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No manager and a version still at 0 show that nothing started or was marked extracted.
        assertNull(activity.getNavigationManager());
        assertEquals(0, CacheIOKt.preferences().getInt("version", 0));
    }

    @Test
    public void webCacheServesPagesOfTheExtractedBundle() throws Exception {
        for (Map.Entry<String, byte[]> file : bundle().entrySet()) {
            // The cache files are written in place, with no extraction step.
            CacheIO.getCacheFile(file.getKey()).getParentFile().mkdirs();
            Files.write(CacheIO.getCacheFile(file.getKey()).toPath(), file.getValue());
        }
        launch();
        open(serverUrl + "bundle/b.html");
        // page() gives the URL, a newline and the body.
        assertEquals(serverUrl + "bundle/b.html\n<p>bundled b</p>", page());
        assertEquals("Bundled b", title());
        assertEquals("<p>bundled c</p>", fetch(serverUrl + "bundle/c.html").getStringValue());
        // bb.html is not stored though b.html is, so lookups match the whole URL.
        assertEquals(404, fetch(serverUrl + "bundle/bb.html").getStatusCode());
    }

    @Test
    public void expansionFileIsValidatedOrAskedFor() throws Exception {
        expansionFile(true);
        launch();
        // The wrong CRC shows the validation failure and an error button that closes the activity.
        assertEquals(activity.getString(R.string.text_validation_failed), status());
        assertTrue(activity.findViewById(R.id.error_button).isShown());
        activity.findViewById(R.id.error_button).performClick();
        assertTrue(activity.isFinishing());

        // Without the file the status shows the unlicensed downloader state and no navigation
        // manager exists.
        expansionFile(false).delete();
        launch();
        assertEquals(activity.getString(R.string.downloader_state_failed_unlicensed), status());
        assertNull(activity.getNavigationManager());
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Granting request code 1 moves the status to the validation message.
        activity.onRequestPermissionsResult(1, new String[1], granted);
        settle();
        assertEquals(activity.getString(R.string.text_validation_failed), status());
        // For request code 2, only a denial finishes the activity.
        activity.onRequestPermissionsResult(2, new String[1], granted);
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(2, new String[1], new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());

        // closed while the CRC check runs: the app does not start from the closed activity
        expansionFile(false);
        List<Runnable> checks = new ArrayList<>();
        // AsyncTask work is collected into checks instead of run, so the activity can be destroyed
        // first.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        controller = Robolectric.buildActivity(TroposphereActivity.class).setup();
        controller.pause().stop().destroy();
        // The queued checks run only after destroy.
        checks.forEach(Runnable::run);
        settle();
        assertNull(controller.get().getNavigationManager());
    }
}
