/*
 * Checks the side drawer built from the basement_menu config: its items, icons, text colours,
 * selection and checked state, badges set through basementmenu action URLs, menu reloads, the
 * background-update bar, and the brand header. For tests whose names start with brandHeader,
 * changeConfig runs before launch and points BrandHeaderView's background at an image that fails
 * to load. onSelectItem records the labels of selected items in selected, and answers collects the
 * raw statuses that WebCache reports for an action URL.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.StateListDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BackgroundUpdateView;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class DrawerTest extends AppTestCase {
    @Rule
    public TestName testName = new TestName();

    private final List<String> selected = new ArrayList<>();

    @Override
    protected void changeConfig(JSONObject config) {
        if (testName.getMethodName().startsWith("brandHeader")) {
            brandHeader(config).put("background", new JSONObject("url", "img/no_such_header.png"));
        }
    }

    /**
     * Finds the BrandHeaderView entry in config.controllers; callers put into the returned object
     * and then pass config to Config.load.
     */
    private static JSONObject brandHeader(JSONObject config) {
        for (JSONObject c : config.getJSONArray("controllers").toJSONList()) {
            if (c.optString("class_name").equals("BrandHeaderView")) {
                return c;
            }
        }
        // Fails the test if the config has no BrandHeaderView controller.
        throw new AssertionError("no BrandHeaderView");
    }

    /**
     * Registered by name in the selection test; reads item_label from the message's extra.
     */
    public void onSelectItem(NotificationCenter.AppMessage message) {
        selected.add(message.extra.getString("item_label"));
    }

    private NavigationView nav() {
        return activity.findViewById(R.id.navigation_view);
    }

    /** The drawer item made from basement_menu.items[index] (its menu id is the index). */
    private MenuItem item(int index) {
        return nav().getMenu().findItem(index);
    }

    private String badge(int index) {
        // The badge lives in the item's action view; a badge that is not visible reads as null,
        // meaning cleared.
        TextView badge = item(index).getActionView().findViewById(R.id.badgeText);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static String badgeUrl(JSONObject params) {
        return Utils.createActionUrl("basementmenu", "set_badge", params);
    }

    @Test
    public void drawerShowsConfiguredItemsAndSelectingOneOpensItsPage() {
        launch();
        NotificationCenter.addObserver(this, "basement_menu.select_item", "onSelectItem");
        NavigationView nav = nav();
        // Three top-level items: Home, About and the More group, whose submenu holds Help and
        // Inbox. The ids run 0 to 4 across all of them, so Help is item(3) and Inbox is item(4).
        assertEquals(3, nav.getMenu().size());
        assertEquals("Home", item(0).getTitle());
        assertEquals("About", item(1).getTitle());
        MenuItem more = nav.getMenu().getItem(2);
        assertEquals("More", more.getTitle());
        assertEquals("Help", more.getSubMenu().getItem(0).getTitle());
        assertEquals("Inbox", more.getSubMenu().getItem(1).getTitle());
        assertTrue(item(0).getIcon() instanceof StateListDrawable);
        assertNotNull(item(1).getIcon());
        int[] checked = {android.R.attr.state_checked};
        // Checked items use one text colour, and all other items use the default colour.
        assertEquals(0xFF0D47A1, nav.getItemTextColor().getColorForState(checked, 0));
        assertEquals(0xFF424242, nav.getItemTextColor().getDefaultColor());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation; the selection then starts the closing slide.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        ((MenuBuilder) nav.getMenu()).performItemAction(item(3), 0);
        settle();
        drawer.computeScroll(); // what the next drawn frame does: ends the closing slide
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(item(3).isChecked());
        assertFalse(item(0).isChecked());
        // page() is the failure message, so a failed check shows what loaded instead.
        assertTrue(page(), page().startsWith(serverUrl + "help.html"));
        assertEquals("[Help]", selected.toString());
    }

    @Test
    public void pageOfAHistoryChannelChecksItsItem() {
        launch();
        assertTrue(item(0).isChecked());
        open("inbox.html");
        // inbox.html checks Inbox (id 4) and unchecks Home; page2.html checks Home again.
        assertTrue(item(4).isChecked());
        assertFalse(item(0).isChecked());
        open("page2.html");
        assertTrue(item(0).isChecked());
        // A menu built after the page named its channel (at start, on reload) checks it too.
        open("action://basementmenu/reload");
        assertTrue(item(0).isChecked());
    }

    @Test
    public void badgesAreSetAndClearedAndReloadRebuildsTheMenu() {
        launch();
        open(badgeUrl(new JSONObject("name", "about", "text", "3")));
        // A badge with text shows it; set_badge without text hides it.
        assertEquals("3", badge(1));
        open(badgeUrl(new JSONObject("name", "about")));
        assertNull(badge(1));

        // Reload re-reads the items and fetches their icons; a badge set before they arrive waits.
        JSONObject config = Config.getAsMap();
        // The two new items get ids 5 and 6. One of them uses an icon that loads; the other ends
        // up with no icon.
        JSONArray items = config.searchJSONArray("basement_menu.items");
        items.add(new JSONObject("name", "news", "label", "News", "jump_url", "page2.html", "icon_image", "img/share.png"));
        items.add(new JSONObject("name", "gone", "label", "Gone", "jump_url", "about.html", "icon_image", "img/no_such_icon.png"));
        Config.load(config);
        activity.getNavigationManager().handleUrl("action://basementmenu/reload");
        // The badge is requested before settle, so it arrives before the rebuilt items' icons do,
        // and it still shows afterwards.
        activity.getNavigationManager().handleUrl(badgeUrl(new JSONObject("name", "news", "text", "new")));
        settle();
        assertEquals("News", item(5).getTitle());
        assertNotNull(item(5).getIcon());
        assertEquals("new", badge(5));
        assertEquals("Gone", item(6).getTitle());
        assertNull(item(6).getIcon());

        // A bad request is answered 400 only; unknown actions 404.
        assertEquals("[400]", answers("action://basementmenu/set_badge").toString());
        assertEquals("[404]", answers("action://basementmenu/remove").toString());
    }

    /** The statuses a request's listener was told, in order. */
    private static List<Integer> answers(String url) {
        // Both the success path and the failure path record the status, so any answer is counted
        // in order.
        final List<Integer> statuses = new ArrayList<>();
        WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                statuses.add(response.getStatusCode());
            }

            @Override
            public void requestFailed(CacheResponse response) {
                statuses.add(response.getStatusCode());
            }
        }));
        settle();
        return statuses;
    }

    @Test
    public void backgroundUpdateBarRunsTheHandlers() {
        launch();
        NavigationView nav = nav();
        // The update bar is the NavigationView's last child.
        View bar = nav.getChildAt(nav.getChildCount() - 1);
        assertTrue(bar instanceof BackgroundUpdateView);
        assertEquals("Update in background", ((TextView) bar).getText().toString());
        View list = nav.findViewById(R.id.design_navigation_view);
        // The item list keeps a 50 dp bottom margin, which leaves room for the bar.
        assertEquals(Utils.dp2px(50), ((FrameLayout.LayoutParams) list.getLayoutParams()).bottomMargin);
        int[] runs = new int[1];
        // Kept in an array so the lambda can change the count; a click must run the handler
        // exactly once.
        activity.getNavigationManager().addBackgroundUpdateHandler(() -> runs[0]++);
        bar.performClick();
        assertEquals(1, runs[0]);
    }

    @Test
    public void brandHeaderRetriesAFailedDownloadOnTheNextJump() {
        launch();
        // No header at launch, because changeConfig pointed the background at an image that does
        // not load.
        assertEquals(0, nav().getHeaderCount());
        JSONObject config = Config.getAsMap();
        brandHeader(config).put("background", new JSONObject("url", "img/brand_header.png"));
        Config.load(config);
        open("about.html");
        // After the config is corrected, the next page jump downloads the image again and adds the
        // header.
        assertEquals(1, nav().getHeaderCount());
        ImageView logo = nav().getHeaderView(0).findViewById(R.id.logo);
        assertNotNull(logo.getDrawable());
    }
}
