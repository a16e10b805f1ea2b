/*
 * Stand-in for an Android device and the person using it: there is no device or emulator here, so this
 * Robolectric session runs TroposphereActivity on the JVM, acts on commands read from stdin and prints what the
 * screen shows (and saves it as a PNG). Started by RunApp; not a test (surefire's patterns do not match it).
 */
package com.ralnotor.troposphere.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.pushnotifications.TropoInstanceIdService;
import com.ralnotor.troposphere.pushnotifications.TropoMessagingService;
import com.ralnotor.troposphere.utils.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * Commands, one a line: open URL | tap ID-OR-TEXT | type ID TEXT | enter ID | back | drawer |
 * push {"key":"value"} [| notification body] | notification | token | fetch URL | shot FILE | show | quit.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppSession {
    private static final Pattern LINK = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>");

    private ActivityController<TroposphereActivity> controller;
    private TroposphereActivity activity;
    private Intent lastIntent;
    private final Set<WebView> sized = new HashSet<>();

    @Test
    public void run() throws Exception {
        // A device with 1 GiB of free storage (Robolectric's file systems report none).
        ShadowStatFs.registerStats("/", 1 << 18, 1 << 18, 1 << 18);
        controller = Robolectric.buildActivity(TroposphereActivity.class).setup();
        activity = controller.get();
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
                e.printStackTrace();
            }
            settle();
            show();
            if (activity.isFinishing()) {
                System.out.println("the activity finished");
                break;
            }
        }
        controller.pause().stop().destroy();
    }

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "open":
                activity.getNavigationManager().handleUrl(arg);
                break;
            case "tap":
                if (!tap(arg)) {
                    System.out.println("nothing to tap: " + arg);
                }
                break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                EditText edit = editText(a[0]);
                edit.requestFocus();
                edit.setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "enter":
                // A real keyboard sends the action set in the field's imeOptions; here every enter
                // sends IME_ACTION_SEARCH, whatever the field declares.
                editText(arg).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "drawer":
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
                break;
            case "push":
                push(arg);
                break;
            case "notification": {
                // Taps the last system notification, which then goes away when it auto-cancels. The launcher
                // activity is single-task: its intent goes to the running activity (onNewIntent), else it starts one.
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] shown = manager.getActiveNotifications();
                if (shown.length == 0) {
                    System.out.println("no notification to tap");
                    break;
                }
                StatusBarNotification tapped = shown[shown.length - 1];
                Intent intent = shadowOf(tapped.getNotification().contentIntent).getSavedIntent();
                if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(tapped.getTag(), tapped.getId());
                }
                if (activity.isDestroyed()) {
                    controller = Robolectric.buildActivity(TroposphereActivity.class, intent).setup();
                    activity = controller.get();
                } else {
                    controller.newIntent(intent);
                }
                break;
            }
            case "token":
                // Google's side issues a new push token.
                FirebaseInstanceId.getInstance().deleteInstanceId();
                Robolectric.setupService(TropoInstanceIdService.class).onTokenRefresh();
                break;
            case "fetch":
                fetch(arg);
                break;
            case "shot":
                saveScreenshot(new File(arg.isEmpty() ? "target/shot.png" : arg));
                break;
            case "show":
                break;
            default:
                System.out.println("unknown command: " + parts[0]
                        + " (open, tap, type, enter, back, drawer, push, notification, token, fetch, shot, show, quit)");
        }
    }

    /** Runs the main looper in 16 ms frames until nothing new comes (from other threads too) for 300 ms, 3 s at most. */
    private static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long lastWork = start;
        for (int frame = 0; ; frame++) {
            boolean work = !looper.isIdle();
            looper.idleFor(Duration.ofMillis(16));
            long now = System.currentTimeMillis();
            if (work) {
                lastWork = now;
            }
            // Unlike on a device, work still pending after 3 s is left queued on the paused looper
            // until the next command's settle runs it.
            if ((frame >= 30 && now - lastWork >= 300) || now - start >= 3000) {
                return;
            }
            Thread.sleep(20);
        }
    }

    // ----- acting -----

    private boolean tap(String word) {
        Dialog dialog = showingDialog();
        if (dialog != null) {
            return tapIn(dialog.getWindow().getDecorView(), word);
        }
        View decor = activity.getWindow().getDecorView();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = first(decor, NavigationView.class);
        if (drawer != null && nav != null && drawer.isDrawerOpen(GravityCompat.START)) {
            MenuItem item = findItem(nav.getMenu(), word);
            if (item != null) {
                // What the drawer's own item views do on a tap.
                ((MenuBuilder) nav.getMenu()).performItemAction(item, 0);
                return true;
            }
        }
        if (tapIn(decor, word)) {
            return true;
        }
        Toolbar toolbar = first(decor, Toolbar.class);
        MenuItem item = toolbar == null ? null : findItem(toolbar.getMenu(), word);
        if (item != null) {
            // Unlike a tap on a real menu item, this calls the activity's handler directly. An
            // OnMenuItemClickListener set on the item or on the Toolbar therefore does not run.
            activity.onOptionsItemSelected(item);
            return true;
        }
        return tapLink(decor, word);
    }

    /** Taps the topmost shown view whose id name, else whose text or content description, is the word. */
    private boolean tapIn(View root, String word) {
        List<View> views = shown(root);
        View target = null;
        for (View v : views) {
            if (word.equals(idName(v))) {
                target = v;
            }
        }
        for (int i = views.size() - 1; target == null && i >= 0; i--) {
            View v = views.get(i);
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            if ((text != null && word.equalsIgnoreCase(text.toString().trim()))
                    || (v.getContentDescription() != null && word.equalsIgnoreCase(v.getContentDescription().toString()))) {
                target = v;
            }
        }
        if (target == null) {
            return false;
        }
        View child = null;
        for (View c = target; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c instanceof AdapterView && child != null) {
                AdapterView<?> list = (AdapterView<?>) c;
                int pos = list.getPositionForView(child);
                if (pos != AdapterView.INVALID_POSITION) {
                    list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                    return true;
                }
            }
            // No touch events are dispatched as on a real screen. The view is found by id or text
            // rather than by position, and performClick runs only its click handling, so touch
            // listeners and any view lying over it play no part.
            if (c.isClickable()) {
                c.performClick();
                return true;
            }
            child = c;
        }
        target.performClick();
        return true;
    }

    /** Follows a link of the topmost page whose id, text or href (with or without .html) is the word, as a tap on it would. */
    private boolean tapLink(View decor, String word) {
        List<View> views = shown(decor);
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!(views.get(i) instanceof WebView)) {
                continue;
            }
            WebView web = (WebView) views.get(i);
            String[] page = page(web);
            // Links come from a pattern run over the HTML the page loaded, not from a live
            // document. Anchors that a script adds or changes are therefore not found, and no
            // click handler of the page runs.
            Matcher m = LINK.matcher(page[1]);
            while (m.find()) {
                String id = attr(m.group(1), "id");
                String href = attr(m.group(1), "href");
                if (href == null || !(word.equals(id) || word.equalsIgnoreCase(strip(m.group(2)))
                        || word.equals(href) || word.equals(href.replaceFirst("\\.html?$", "")))) {
                    continue;
                }
                String url = href;
                try {
                    url = page[0] == null ? href : URI.create(page[0]).resolve(href).toString();
                } catch (IllegalArgumentException e) {
                    // an href URI cannot parse is passed on as written
                }
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
                    web.loadUrl(url);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the shown page's script: the page requests the URL (resolved against the page) through its
     * WebViewClient, off the main thread as a WebView does, while the main looper runs.
     */
    private void fetch(String url) throws Exception {
        WebView web = null;
        for (View v : shown(activity.getWindow().getDecorView())) {
            web = v instanceof WebView ? (WebView) v : web;
        }
        if (web == null) {
            System.out.println("no page is shown");
            return;
        }
        String base = page(web)[0];
        try {
            url = base == null ? url : URI.create(base).resolve(url).toString();
        } catch (IllegalArgumentException e) {
            // a URL that URI cannot parse is requested as written
        }
        WebView page = web;
        String target = url;
        FutureTask<WebResourceResponse> request = new FutureTask<>(() -> shadowOf(page).getWebViewClient().shouldInterceptRequest(page, target));
        new Thread(request).start();
        for (long end = System.currentTimeMillis() + 10000; !request.isDone() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        // A real WebView loads the resource itself when shouldInterceptRequest gives null. Here
        // that null is reported the same way as a request still unfinished after 10 s.
        WebResourceResponse answer = request.isDone() ? request.get() : null;
        if (answer == null) {
            System.out.println("answer: none (the request still waits)");
            return;
        }
        String body = answer.getData() == null ? "" : new String(answer.getData().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
        System.out.println("answer: " + answer.getStatusCode() + " " + (body.length() > 300 ? body.substring(0, 300) : body));
    }

    /**
     * Plays the pages' renderer, which Robolectric's WebView lacks: a page learns once the size it was measured at
     * (its frame is never set), and its evaluateJavascript of its document is answered with the HTML that the page
     * loaded, as a JSON string.
     */
    private void render() throws Exception {
        for (View v : shown(activity.getWindow().getDecorView())) {
            if (!(v instanceof WebView)) {
                continue;
            }
            WebView web = (WebView) v;
            if (web.getMeasuredWidth() > 0 && sized.add(web)) {
                Method onSizeChanged = View.class.getDeclaredMethod("onSizeChanged", int.class, int.class, int.class, int.class);
                onSizeChanged.setAccessible(true);
                onSizeChanged.invoke(web, web.getMeasuredWidth(), web.getMeasuredHeight(), 0, 0);
            }
            ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
            if (callback != null && shadowOf(web).getLastEvaluatedJavascript().contains("document")) {
                // answered: nothing waits any more
                web.evaluateJavascript("", null);
                callback.onReceiveValue("\"" + JSONObject.escape(page(web)[1]) + "\"");
            }
        }
    }

    private EditText editText(String name) {
        Dialog dialog = showingDialog();
        for (View v : shown(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView())) {
            if (v instanceof EditText && name.equals(idName(v))) {
                return (EditText) v;
            }
        }
        throw new IllegalArgumentException("no field " + name + " is shown");
    }

    /** Delivers a push message; one with a notification body goes into the server's inbox first, as the push service would. */
    private void push(String arg) throws Exception {
        JSONObject json = null;
        String body = null;
        for (int bar = arg.indexOf('|'); bar >= 0 && json == null; bar = arg.indexOf('|', bar + 1)) {
            try {
                json = new JSONObject(arg.substring(0, bar).trim());
                body = arg.substring(bar + 1).trim();
            } catch (IllegalArgumentException e) {
                // the '|' is inside the JSON: try the next one
            }
        }
        if (json == null) {
            json = arg.isEmpty() ? new JSONObject() : new JSONObject(arg);
        }
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            data.put(e.getKey(), String.valueOf(e.getValue()));
        }
        if (body != null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(Config.getString("server_url")), "push_inbox/add").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(data).put("text", body).getBytes());
            }
            System.out.println("inbox: " + connection.getResponseCode() + " " + new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        Robolectric.setupService(TropoMessagingService.class).onMessageReceived(new RemoteMessage(data, body));
    }

    // ----- printing -----

    private void show() {
        try {
            render();
            printScreen();
        } catch (Exception e) {
            System.out.println("error: " + e);
            e.printStackTrace();
        }
    }

    private void printScreen() throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("--- screen ---");
        Toolbar toolbar = first(decor, Toolbar.class);
        TextView title = toolbar == null ? null : toolbar.findViewById(R.id.title);
        ActionBar bar = activity.getSupportActionBar();
        System.out.println("title: " + (title != null && title.isShown() ? title.getText() : "")
                + (bar != null && bar.getTitle() != null ? "  (action bar: " + bar.getTitle() + ")" : ""));
        if (toolbar != null && toolbar.getMenu().size() > 0) {
            StringBuilder menu = new StringBuilder("menu:");
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                MenuItem item = toolbar.getMenu().getItem(i);
                if (item.isVisible()) {
                    String name = item.getTitle() == null || item.getTitle().length() == 0 ? idName(item.getItemId()) : item.getTitle().toString();
                    menu.append(' ').append(name);
                }
            }
            System.out.println(menu);
        }
        printViews(decor, "  ");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = first(decor, NavigationView.class);
        if (drawer != null && nav != null && drawer.isDrawerOpen(GravityCompat.START)) {
            System.out.println("drawer:");
            printItems(nav.getMenu(), "  ");
        }
        Dialog dialog = showingDialog();
        if (dialog != null) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            lastIntent = next;
        }
        if (lastIntent != null) {
            System.out.println("intent: " + describe(lastIntent));
        }
        List<Notification> notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (!notifications.isEmpty()) {
            Bundle extras = notifications.get(notifications.size() - 1).extras;
            System.out.println("notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        saveScreenshot(new File("target/screen.png"));
        System.out.println("---");
        System.out.flush();
    }

    private void printViews(View root, String indent) {
        for (View v : shown(root)) {
            String name = idName(v);
            if (hasAncestor(v, "NavigationMenuView")) {
                // the drawer's items: printed under "drawer:"
            } else if (v instanceof WebView) {
                String[] page = page((WebView) v);
                String text = strip(page[1]);
                System.out.println(indent + "[page " + page[0] + "] " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
                Matcher m = LINK.matcher(page[1]);
                while (m.find()) {
                    String id = attr(m.group(1), "id");
                    System.out.println(indent + "  [link" + (id != null ? " " + id : "") + " -> " + attr(m.group(1), "href") + "] " + strip(m.group(2)));
                }
            } else if (v instanceof EditText) {
                EditText edit = (EditText) v;
                System.out.println(indent + "[edit " + name + "] " + edit.getText()
                        + (edit.length() == 0 && edit.getHint() != null ? "(hint: " + edit.getHint() + ")" : ""));
            } else if (v instanceof TextView) {
                CharSequence text = ((TextView) v).getText();
                if (text != null && text.toString().trim().length() > 0) {
                    System.out.println(indent + text.toString().trim().replace('\n', ' '));
                }
            } else if (v.isClickable() && (name != null || v.getContentDescription() != null)) {
                System.out.println(indent + "[button " + (name != null ? name : v.getContentDescription()) + "]");
            }
        }
    }

    private static void printItems(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            String badge = "";
            for (View v : item.getActionView() == null ? new ArrayList<View>() : shown(item.getActionView())) {
                if (v instanceof TextView && ((TextView) v).length() > 0) {
                    badge = " (" + ((TextView) v).getText() + ")";
                }
            }
            System.out.println(indent + (item.isChecked() ? "* " : "") + item.getTitle() + badge + (item.hasSubMenu() ? ":" : ""));
            if (item.hasSubMenu()) {
                printItems(item.getSubMenu(), indent + "  ");
            }
        }
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for "
                    + (inner == null ? "nothing" : describe(inner));
        }
        StringBuilder s = new StringBuilder("action=" + intent.getAction());
        if (intent.getData() != null) {
            s.append(" data=").append(intent.getData());
        }
        if (intent.getComponent() != null) {
            s.append(" component=").append(intent.getComponent().getShortClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                s.append(' ').append(key).append('=').append(value.length() > 300 ? value.substring(0, 300) + "..." : value);
            }
        }
        return s.toString();
    }

    /** Draws the window (and a dialog over it, centred) and writes a PNG. */
    private void saveScreenshot(File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        if (out.getAbsoluteFile().getParentFile() != null) {
            out.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getPath());
    }

    // ----- helpers -----

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown views under root, root first, in drawing order; a closed drawer's views are not shown. */
    private static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        addShown(root, views);
        return views;
    }

    private static void addShown(View v, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                addShown(((ViewGroup) v).getChildAt(i), views);
            }
        }
    }

    private static boolean hasAncestor(View v, String simpleName) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getClass().getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    private static <T> T first(View root, Class<T> type) {
        for (View v : shown(root)) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    private static MenuItem findItem(Menu menu, String word) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (item.hasSubMenu()) {
                MenuItem found = findItem(item.getSubMenu(), word);
                if (found != null) {
                    return found;
                }
            } else if (word.equals(idName(item.getItemId()))
                    || (item.getTitle() != null && word.equalsIgnoreCase(item.getTitle().toString()))) {
                return item;
            }
        }
        return null;
    }

    private static String idName(View v) {
        return idName(v.getId());
    }

    private static String idName(int id) {
        if (id == View.NO_ID || id == 0) {
            return null;
        }
        try {
            return org.robolectric.RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** {base URL, HTML} of what the WebView last loaded. */
    private static String[] page(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
        if (data != null) {
            return new String[]{data.baseUrl, data.data == null ? "" : data.data};
        }
        return new String[]{shadow.getLastLoadedUrl(), ""};
    }

    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    /** The text of HTML: no head, scripts, styles or tags, a few entities decoded, blanks collapsed. */
    private static String strip(String html) {
        return html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&middot;", "\u00b7").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
    }
}
