/*
 * Drives the app's action bar under Robolectric and checks what the user would see. Each test
 * launches TroposphereActivity through AppTestCase, then opens ab_*.html pages, sends actionbar
 * action URLs or posts NotificationCenter messages. It then reads back the shown buttons, the
 * title, colours, the drawer toggle and the search field's focus. Two recorders write to one list,
 * calls: onMessage logs the names of messages registered through listen, and the search provider
 * logs each of its callbacks, so a single assertion checks their combined order. open and act
 * settle the looper and the network before a test asserts; later waits a further looper second.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;

import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The action bar's jobs on the ab_*.html pages: buttons, actionbar actions and messages, per-page
 * look, and the search bars with a provider of the test's own. Drawing is real (badges are
 * looked at).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The bar's clock (its 500 ms animation guard, hide_time) follows the test's looper clock.
@org.robolectric.annotation.Config(instrumentedPackages = {"com.ralnotor.troposphere.actionbar",
        "com.ralnotor.troposphere.core.controllers"})
public class ActionBarTest extends AppTestCase {
    // Holds message names and provider callbacks in the order they arrive; JUnit builds a new test
    // instance per test, so each test starts with an empty list.
    private final ArrayList<String> calls = new ArrayList<>();

    // listen registers this method by its name, "onMessage", so renaming it or changing its
    // parameter breaks every registration.
    public void onMessage(NotificationCenter.AppMessage message) {
        calls.add(message.name);
    }

    // Registered as "elastic" in the search tests; each callback appends a fixed entry, so an
    // empty textChanged logs "text " and a later one with "he" logs "text he".
    private final SearchManager.SearchProvider provider = new SearchManager.SearchProvider() {
        public void textChanged(String text) {
            calls.add("text " + text);
        }

        public void search(String term) {
            calls.add("search " + term);
        }

        public void startSearch(ViewGroup container, Object context, EditText editText) {
            calls.add("start");
        }

        public void endSearch() {
            calls.add("end");
        }
    };

    /** The looper clock starts near 0, which the bar would take for an animation just begun. */
    @Before
    public void startClockLater() {
        // Idling one second before each test means a 500 ms guard counted from time zero has
        // already run out when the test starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Sets a badge on app.launch, before the controller has asked for the button images. */
    public void onLaunch() {
        // Runs inside controller.setup(), so it calls handleUrl without settling; the test's own
        // settle afterwards lets the badge and the button images arrive.
        activity.getNavigationManager().handleUrl(Utils.createActionUrl("actionbar", "set_badge",
                new JSONObject("name", "share", "text", "5")));
    }

    // Each name gets its own observer entry, so only the listed messages reach onMessage and
    // calls.
    private void listen(String... names) {
        for (String name : names) {
            NotificationCenter.addObserver(this, name, "onMessage");
        }
    }

    // The params alternate key and value, e.g. act("hide_button", "name", "inbox"); open also
    // settles, so the bar has changed when act returns.
    private void act(String action, Object... params) {
        open(Utils.createActionUrl("actionbar", action, new JSONObject(params)));
    }

    /** The titles of the shown buttons, left side first. */
    private String buttons() {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.left_container, R.id.right_container}) {
            ViewGroup side = activity.findViewById(id);
            for (int i = 0; i < side.getChildCount(); i++) {
                // Each button is the first child of a wrapper inside the side container.
                View button = ((ViewGroup) side.getChildAt(i)).getChildAt(0);
                // isShown is false if the button or any of its ancestors is hidden, so a button in
                // a hidden wrapper is left out.
                if (button.isShown()) {
                    // Commas go only between titles, giving e.g. "Share,Inbox" and "" when no
                    // button shows.
                    s.append(s.length() == 0 ? "" : ",").append(button.getContentDescription());
                }
            }
        }
        return s.toString();
    }

    private View button(String title) {
        ArrayList<View> found = new ArrayList<>();
        // Matches content descriptions anywhere in the window; get(0) throws when nothing matches,
        // which fails the calling test.
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Whether the badge's red circle is drawn on the button. */
    private static boolean badged(View button) {
        // Needs a laid-out button, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        int red = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Counts only pixels of exactly 0xFFE53935, so blended edge pixels of the badge
                // are not counted.
                red += bitmap.getPixel(x, y) == 0xFFE53935 ? 1 : 0;
            }
        }
        // More than 20 matching pixels count as a drawn badge.
        return red > 20;
    }

    /** Lets a second pass (the bar's delayed focus, its 250 ms animations) play out. */
    private static void later() {
        // Runs the tasks that fall due within one looper second; settle then waits out any network
        // work those tasks start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    private LayoutManager layout() {
        return activity.getNavigationManager().getLayoutManager();
    }

    @Test
    public void buttonsFollowActionItemsAndOpenTheirUrls() {
        launch();
        // The start page shows both Share and Inbox.
        assertEquals("Share,Inbox", buttons());
        open("ab_buttons.html");
        // share waits for ab.vip, home is hidden, the omnipresent inbox is re-targeted
        assertEquals("Inbox", buttons());
        // Setting ab.vip meets the criterion that share waits for; it shows once the page is
        // opened again.
        Environment.env.put("ab", new JSONObject("vip", true));
        open("ab_buttons.html");
        assertEquals("Share,Inbox", buttons());
        View share = button("Share");
        // Share's image is a StateListDrawable, not a single bitmap.
        assertTrue(((android.widget.ImageButton) share).getDrawable() instanceof StateListDrawable);
        button("Inbox").performClick();
        settle();
        // Inbox's re-targeted URL leads to ab_style.html; page() puts the base URL first, hence
        // the startsWith check.
        assertTrue(page().startsWith(serverUrl + "ab_style.html"));
    }

    @Test
    public void actionsAndMessagesChangeButtonsAndTitle() {
        // Builds the activity without setup so the app.launch observer is registered before setup
        // posts that message; launch() would register it too late.
        controller = Robolectric.buildActivity(TroposphereActivity.class);
        activity = controller.get();
        NotificationCenter.addObserver(this, "app.launch", "onLaunch");
        controller.setup();
        settle();
        // The badge set in onLaunch is drawn even though it was set before the button images were
        // asked for.
        assertTrue(badged(button("Share")));
        // set_badge with no text clears the badge.
        act("set_badge", "name", "share");
        assertFalse(badged(button("Share")));

        // Choosing the selected state replaces the state list with a single BitmapDrawable.
        act("set_button_state", "name", "inbox", "state", "image_selected_state");
        assertTrue(((android.widget.ImageButton) button("Inbox")).getDrawable() instanceof BitmapDrawable);
        act("hide_button", "name", "inbox");
        assertEquals("Share", buttons());
        // Home is on the left side, so it comes before Share in buttons().
        act("show_button", "name", "home", "url", "ab_color.html");
        assertEquals("Home page,Share", buttons());
        act("set_title", "title", "Set");
        assertEquals("Set", title());
        // A nav_bar.set_title message changes the title just as the set_title action does.
        NotificationCenter.postNotification("nav_bar.set_title", "title", "Posted");
        settle();
        assertEquals("Posted", title());
        // Empty action_items in the bookmark meta leave only the omnipresent Inbox, while the
        // meta's title replaces the current one.
        NotificationCenter.postNotification("bookmark.change_url", "meta", new JSONObject("title", "Bookmarked",
                "action_bar", new JSONObject("action_items", new org.jsonmap.JSONArray())));
        settle();
        assertEquals("Bookmarked", title());
        assertEquals("Inbox", buttons());

        open("ab_buttons.html");
        act("show_button", "name", "home", "url", "ab_color.html");
        // The URL given to show_button is the one a click opens.
        button("Home page").performClick();
        settle();
        assertTrue(page().startsWith(serverUrl + "ab_color.html"));
        // show_title false: no title from actions or messages
        act("set_title", "title", "Set");
        NotificationCenter.postNotification("nav_bar.set_title", "title", "Posted");
        settle();
        assertEquals("", title());
    }

    @Test
    public void actionItemRulesAndShowHideOfHiddenButtons() {
        launch();
        Environment.env.put("ab", new JSONObject("vip", true, "off", false));
        open("ab_rules.html");
        // a plain name shows the button; "hidden" beats a met criteria; an unmet one hides even
        // an omnipresent button
        assertEquals("Home page", buttons());
        // The unknown name changes nothing, and show_button does not bring back inbox, which its
        // unmet criterion hides.
        act("hide_button", "name", "nosuch");
        act("show_button", "name", "inbox");
        assertEquals("Home page", buttons());
        // show_button can show share, even though "hidden" hid it.
        act("show_button", "name", "share");
        assertEquals("Home page,Share", buttons());
        act("hide_button", "name", "home");
        assertEquals("Share", buttons());
    }

    @Test
    public void pagesSetTitleColourImageLogoAndHomeIcon() {
        launch();
        View bar = activity.findViewById(R.id.app_bar_layout);
        View toolbar = activity.findViewById(R.id.toolbar);
        View background = activity.findViewById(R.id.toolbar_background);
        // the action bar keeps the toolbar's height; the page area has the rest
        assertEquals(toolbar.getHeight(), bar.getHeight());
        // The start page has a blue toolbar background and a black navigation bar.
        assertEquals(0xFF1E88E5, ((ColorDrawable) background.getBackground()).getColor());
        assertEquals(0xFF000000, activity.getWindow().getNavigationBarColor());
        // The start page shows the drawer indicator.
        assertTrue(layout().getDrawerToggle().isDrawerIndicatorEnabled());

        open("ab_color.html");
        // later lets the colour reveal play out before the colour and the page area are checked.
        later();
        assertEquals("", title());
        assertEquals(0xFFE53935, ((ColorDrawable) background.getBackground()).getColor());
        // the reveal's flash left the page area
        assertNull(activity.findViewById(R.id.color));
        // On this page the toggle no longer shows the drawer indicator.
        assertFalse(layout().getDrawerToggle().isDrawerIndicatorEnabled());

        open("ab_style.html");
        assertEquals("Styled", title());
        // ab_style sets an image as the toolbar background and hides the centre container's first
        // child.
        assertTrue(toolbar.getBackground() instanceof BitmapDrawable);
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(R.id.center_container)).getChildAt(0).getVisibility());
        // The navigation bar colour follows the page too.
        assertEquals(0xFFE53935, activity.getWindow().getNavigationBarColor());

        open("about.html");
        // a drawer item: the drawer toggle, though back is possible
        assertTrue(layout().getDrawerToggle().isDrawerIndicatorEnabled());
        assertEquals("About", title());
    }

    @Test
    public void searchBarViewExpandsSearchesClearsAndEnds() {
        launch();
        // Registered before ab_search.html opens, so the page's search bar already has the
        // provider.
        SearchManager.getInstance().setProvider("elastic", provider);
        open("ab_search.html");
        listen("search.clear", "search.cancel");
        View collapsed = activity.findViewById(R.id.collapsed_bar);
        assertTrue(collapsed.isShown());
        collapsed.performClick();
        settle();
        EditText field = activity.findViewById(R.id.search_view);
        assertTrue(field.hasFocus());
        field.setText("he");
        // IME_ACTION_SEARCH reaches the provider's search with the field's current text.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // a keyboard's Go comes with no key event: not a search
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        View clear = activity.findViewById(R.id.search_close_button);
        assertTrue(clear.isShown());
        clear.performClick();
        assertEquals("", field.getText().toString());
        // The back button collapses the bar, drops the focus and ends the provider's search.
        activity.findViewById(R.id.search_back_button).performClick();
        settle();
        assertFalse(field.hasFocus());
        assertTrue(collapsed.isShown());
        // Traced order: the collapsed bar's click gives start, showing the empty field gives "text
        // ", setText gives "text he", the SEARCH action gives "search he", GO adds nothing, the
        // clear button posts search.clear and empties the field ("text "), and back posts
        // search.cancel then end.
        assertEquals("[start, text , text he, search he, search.clear, text , search.cancel, end]", calls.toString());
    }

    @Test
    public void wideSearchBarSwapsLabelAndField() {
        launch();
        SearchManager.getInstance().setProvider("elastic", provider);
        listen("search.cancel");
        open("ab_wide.html");
        ViewGroup container = activity.findViewById(R.id.search_container);
        // Before expanding, the container's first child is the label; expanding swaps in the
        // field, and after back the same label object is first again.
        TextView label = (TextView) container.getChildAt(0);
        assertEquals("Search pages", label.getText().toString());
        label.performClick();
        later();
        EditText field = container.findViewById(R.id.search_view);
        assertTrue(field.hasFocus());
        // While the search is expanded, the toggle does not show the drawer indicator.
        assertFalse(layout().getDrawerToggle().isDrawerIndicatorEnabled());
        field.setText("x");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Back closes the open search instead of leaving the page.
        activity.onBackPressed();
        settle();
        assertEquals(label, container.getChildAt(0));
        // The same order as in the search-bar test, with no clear step.
        assertEquals("[start, text , text x, search x, search.cancel, end]", calls.toString());

        // the kept text expands the bar again on a rebuild; a page's items that hide the search
        // drop the bar, and back goes back
        NotificationCenter.postNotification("firebase.login");
        settle();
        NotificationCenter.postNotification("bookmark.change_url", "meta", new JSONObject("title", "No search",
                "action_bar", new JSONObject("action_items", new org.jsonmap.JSONArray().put(new JSONObject("name", "search", "hidden", true)))));
        settle();
        assertNull(activity.findViewById(R.id.search_view));
        // With no search open, back returns to index.html.
        activity.onBackPressed();
        settle();
        assertTrue(page().startsWith(serverUrl + "index.html"));
    }

    @Test
    public void searchOverAModalClosesWithItsBackButton() {
        launch();
        open("modal.html");
        // Picks the toolbar's search menu item as a tap would, over the modal page.
        activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));
        later();
        View field = activity.findViewById(R.id.search_view);
        assertTrue(field.isShown());
        activity.findViewById(R.id.search_back_button).performClick();
        later();
        // Closing the search hides the field and shows the toolbar again.
        assertFalse(field.isShown());
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
    }

    @Test
    public void searchAtStartupModalsAndInvalidateMessages() {
        // The environment flag is set before launch, so the first page opens with the search
        // focused.
        Environment.env.put("ab", new JSONObject("search_at_startup", true));
        launch();
        later();
        EditText field = activity.findViewById(R.id.search_view);
        assertTrue(field.hasFocus());

        // a menu rebuild (as a new page brings) ends the search
        listen("search.cancel");
        NotificationCenter.postNotification("firebase.login");
        later();
        assertFalse(field.hasFocus());
        // No provider is set in this test, so only the message shows up in calls.
        assertEquals("[search.cancel]", calls.toString());
        // Clicking the collapsed bar expands the search again for the modal steps that follow.
        activity.findViewById(R.id.collapsed_bar).performClick();
        later();

        // a result opens a modal, which takes the focus; closing it brings the search back
        open("modal.html");
        // Clearing the focus does here what the modal's taking of the focus would do.
        field.clearFocus();
        later();
        assertFalse(field.hasFocus());
        activity.onBackPressed();
        // the page comes back before the search's 200 ms delay is up, as on a device
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        later();
        assertTrue(field.hasFocus());

        // back from the background after less than hide_time: no focus; after more: focus, no text
        field.setText("q");
        field.clearFocus();
        later();
        controller.pause().stop();
        // Ten looper seconds in the background is less than hide_time, so the field gets no focus
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.restart().resume();
        later();
        assertFalse(field.hasFocus());
        controller.pause().stop();
        // Thirty-one seconds is more than hide_time, so the field is focused again and its text
        // "q" is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        controller.restart().resume();
        later();
        assertTrue(field.hasFocus());
        assertEquals("", field.getText().toString());

        field.clearFocus();
        open("ab_buttons.html");
        assertEquals("Inbox", buttons());
        Environment.env.put("ab", new JSONObject("vip", true));
        // The menu rebuild checks the criteria again, so share appears now that ab.vip is true.
        NotificationCenter.postNotification("firebase.login");
        settle();
        assertEquals("Share,Inbox", buttons());
    }
}
