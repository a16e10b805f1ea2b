/*
 * Each test exercises one helper on inputs it builds itself and checks the helper's visible
 * output: a scaled photo's size, the Converter's fetch count and map choice, the callbacks an
 * ActionRequestListener triggers, and the share intent and styled text. Native graphics mode gives
 * real bitmap encoding and decoding, so the JPEG written here can be measured after scaling.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.ralnotor.troposphere.cache.*;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.*;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** PhotoScaler, Converter, the action listener extensions, HtmlLog and the htmlText binding. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest extends AppTestCase {

    @Test
    public void photoIsScaledWithinBoundsAndTurnedAsExifSays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(IOUtil.getDocumentDir(context, "photos"), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(250, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Rotation by 90 makes the 250 × 200 photo show as 200 wide and 250 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        assertTrue(PhotoScaler.Companion.isPhotoTooBig(photo, 100, 100));
        // False for a 250 × 200 bound, so the check compares the stored size, not the turned 200 ×
        // 250.
        assertFalse(PhotoScaler.Companion.isPhotoTooBig(photo, 250, 200));

        File scaled = new PhotoScaler(context).scalePhoto(photo, 100, 100, true);
        assertEquals(photo.getParentFile(), scaled.getParentFile());
        assertTrue(scaled.getName().startsWith("PHOTO_SCALED"));
        assertFalse(photo.exists());
        BitmapFactory.Options size = IOUtilKt.decodeSize(scaled);
        // The turned 200 × 250 image scaled by 100 / 250 = 0.4 fits within 100 × 100 as 80 × 100.
        assertEquals(80, size.outWidth);
        assertEquals(100, size.outHeight);
    }

    @Test
    public void converterFetchesOncePerVersionAndPicksTheNextMap() {
        launch();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        Converter converter = new Converter(prefs, "converted");
        List<JSONObject> got = new ArrayList<>();
        // Two converts in one version: the callback runs once, and the version it ran for is kept
        // under "converted".
        for (int i = 0; i < 2; i++) {
            converter.convert(serverUrl + "conversion.json", json -> {
                got.add(json);
                return Unit.INSTANCE;
            });
            settle();
        }
        assertEquals(1, got.size());
        assertEquals(Utils.getProjectVersion(), prefs.getString("converted", null));
        JSONObject maps = got.get(0);
        // A version with a key of its own gets that map.
        assertEquals("bookmarks/b.html", converter.getConversionMap("1.2", maps).get("bookmarks/a.html"));
        // "1.0" has no key of its own and gets the map stored under "1.2"; "2.1" gets none.
        assertEquals(maps.get("1.2"), converter.getConversionMap("1.0", maps));
        assertNull(converter.getConversionMap("2.1", maps));
    }

    @Test
    public void actionListenerIsAnsweredWithResponseOrError() {
        List<CacheResponse> finished = new ArrayList<>(), failed = new ArrayList<>();
        CacheRequest request = new CacheRequest("action://test/act", new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                finished.add(response);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                failed.add(response);
            }
        });
        NavigationManager.ActionRequestListener listener = new NavigationManager.ActionRequestListener(request);
        ExtensionsKt.setResponse(listener, new JSONObject("ok", true));
        // setResponse reaches requestFinished, setError reaches requestFailed with its status and
        // the message under "error".
        ExtensionsKt.setError(listener, "unknown", 404);
        // A null listener is accepted and must not throw.
        ExtensionsKt.setResponse((NavigationManager.ActionRequestListener) null, "nobody", 200);
        // settle lets callbacks delivered through the main looper arrive before the lists are
        // read.
        settle();
        assertEquals(true, finished.get(0).getJSONResources().get("ok"));
        // The response keeps the request's URL.
        assertEquals("action://test/act", finished.get(0).getURL());
        assertEquals(404, failed.get(0).getStatusCode());
        assertEquals("unknown", failed.get(0).getJSONResources().get("error"));
    }

    @Test
    public void srcButtonSharesThePageSourceAndHtmlTextIsStyled() throws Exception {
        launch();
        ViewGroup page = activity.getNavigationManager().getLayoutManager().getPageLayout();
        // The page's HtmlView is the last child of the page layout.
        HtmlView html = (HtmlView) page.getChildAt(page.getChildCount() - 1);
        // Robolectric's WebView never gets a size: tell it the page's, as a device would.
        Method sized = HtmlView.class.getDeclaredMethod("onSizeChanged", int.class, int.class, int.class, int.class);
        sized.setAccessible(true);
        sized.invoke(html, page.getWidth(), page.getHeight(), 0, 0);
        // The SRC button is the HtmlView's last child once it has a size.
        TextView src = (TextView) html.getChildAt(html.getChildCount() - 1);
        assertEquals("SRC", src.getText().toString());
        src.performClick();
        shadowOf(html).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html>\\u003Cb>1\\n\\\"2\\\"</html>\"");
        // The started activity is a chooser; the share intent rides in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Src: " + serverUrl + "index.html", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("<html><b>1\n\"2\"</html>"));

        TextView text = new TextView(activity);
        TropoBindingUtilsKt.setHtmlText(text, "<b>Bold</b> text");
        assertEquals("Bold text", text.getText().toString());
        // The tags are dropped from the text and become one StyleSpan over the first four
        // characters, "Bold".
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, 4, StyleSpan.class).length);
    }
}
