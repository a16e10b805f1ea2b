/*
 * Builds the navigation drawer's menu from a JSON array of items, styles it from Config, and keeps
 * it in step with badges and the current channel. The constructor requests every distinct icon
 * image through WebCache. Once each request has finished or failed, or at once when there are no
 * images, createIcons rebuilds the menu. Items without a jump_url become submenu headers. Every
 * other item becomes a checkable entry in group 1 whose id is its index in items, so selection,
 * badge updates and channel checks all map straight back to the JSON array. The "basementmenu"
 * actions set_badge and reload update items and rebuild the menu.
 */
package com.ralnotor.troposphere.models;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.BackgroundUpdateView;
import com.ralnotor.troposphere.views.BadgeText;

import java.util.HashMap;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class DrawerMenu implements WebCache.AsyncRequestListener, NavigationView.OnNavigationItemSelectedListener, ActionHandler {

  public static final String TAG = "DrawerMenu";

  private final NavigationManager navigationManager;
  private final DrawerLayout drawerLayout;
  /**
   * Menu item ids are indices into this array, so it must stay in the order the menu was built
   * from; reload replaces it.
   */
  private JSONArray items;
  /**
   * Drawables keyed by the URL each cache response reports; createIcons looks them up by the names
   * gathered in getImages.
   */
  private HashMap<String, Drawable> icons;
  private NavigationView navigationView;
  /**
   * Count of icon requests still outstanding; each finished or failed request lowers it, and the
   * menu is built when it reaches zero.
   */
  private int iconCount;
  /** The channel the last page named: its item is checked again whenever the menu is built. */
  private String channel;

  public DrawerMenu(JSONObject drawerMenuConfig, NavigationManager navigationManager, DrawerLayout drawerLayout, NavigationView navigationView) {
    items = drawerMenuConfig.getJSONArray("items");
    icons = new HashMap<String, Drawable>();
    this.navigationManager = navigationManager;
    this.drawerLayout = drawerLayout;
    this.navigationView = navigationView;

    // getImages may call createIcons right away when no item has an image, so the menu can already
    // exist when the constructor returns.
    addBackgroundUpdateView(navigationView);
    getImages();

    // Registers annotated methods such as onHistoryChannelChange, and routes "basementmenu"
    // actions to handleAction.
    NotificationCenter.bind(this);
    navigationManager.addActionHandler("basementmenu", this);

    // One ColorStateList tints both text and icons, so a checked or pressed item switches both to
    // the selected color.
    ColorStateList tint = getItemTextColor();
    navigationView.setItemTextColor(tint);
    navigationView.setItemIconTintList(tint);
    navigationView.setItemBackground(getItemBackground());
    navigationView.setBackgroundColor(Config.optColor("basement_menu.background_color", "#FFFFFF"));
  }

  private void addBackgroundUpdateView(NavigationView navigationView) {
    if (Config.opt("basement_menu.background_update") == null) {
      // No background update config
      return;
    }

    // The bottom view is 50dp tall, and the menu list gets the same bottom margin so the view does
    // not cover its last item.
    int backgroundUpdateHeight = Utils.dp2px(50);

    // Make layout smaller to make room for the background update view
    View designNavigationView = navigationView.findViewById(R.id.design_navigation_view);
    FrameLayout.LayoutParams longLayoutParams = (FrameLayout.LayoutParams)designNavigationView.getLayoutParams();
    longLayoutParams.bottomMargin = backgroundUpdateHeight;
    designNavigationView.setLayoutParams(longLayoutParams);

    // Add button to bottom
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, backgroundUpdateHeight);
    layoutParams.gravity = Gravity.BOTTOM;
    navigationView.addView(new BackgroundUpdateView(navigationView.getContext()), layoutParams);
  }

  private Drawable getItemBackground() {
    StateListDrawable background = new StateListDrawable();
    int normalColor = Config.optColor("basement_menu.background_color", "#FFFFFF");
    int selectedColor = Config.optColor("basement_menu.item.background_color_selected", "#696969");
    // A StateListDrawable uses the first state that matches, so WILD_CARD must be added last;
    // placed first, it would also match checked and pressed items and hide the selected color.
    background.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(selectedColor));
    background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
    background.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
    return background;
  }

  private ColorStateList getItemTextColor() {
    int normalColor = Config.optColor("basement_menu.item.font.color", "#696969");
    int selectedTextColor = Config.optColor("basement_menu.item.font.color_selected", "#ffffff");

    // ColorStateList also picks the first matching state set, so the wildcard entry comes last and
    // each color lines up by index with its state.
    final int[][] states = {
        { android.R.attr.state_checked },
        { android.R.attr.state_pressed },
        StateSet.WILD_CARD
    };

    final int[] colors = {
        selectedTextColor, selectedTextColor, normalColor
    };

    return new ColorStateList(states, colors);
  }

  private void setSelectedItemId(int selectedItemId) {
    navigationView.setCheckedItem(selectedItemId);
  }

  private void getImages() {
    // A TreeSet drops duplicate names, so items that share an icon cause one request, and
    // iconCount equals the number of distinct names.
    TreeSet<String> urlNames = new TreeSet<String>();

    // Gather the list of image names
    int length = items.size();
    for (int i = 0; i < length; i++) {
      JSONObject item = items.getJSONObject(i);

      // Both the normal and the selected image of each item are gathered, because createIcons
      // needs both to build state icons.
      String imageName = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
      if (imageName != null) {
        urlNames.add(imageName);
      }

      imageName = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
      if (imageName != null) {
        urlNames.add(imageName);
      }
    }

    // If there are no images, you can create the menu immediately
    if (urlNames.isEmpty()) {
      createIcons();
      return;
    }

    iconCount = urlNames.size();
    icons = new HashMap<String, Drawable>(iconCount);
    WebCache cache = WebCache.getInstance();

    for (String imageName : urlNames) {
      // Each request is tagged with TAG so that reload can cancel all of them with a single
      // cancelAll call.
      cache.get(new CacheRequest(imageName, this)).setTag(TAG);
    }
  }

  @Override
  public void requestFinished(CacheResponse response) {
    // A failure counts down the same way as a success, so one broken image still lets the menu be
    // built; that item simply gets no icon. With 3 names, the third callback brings iconCount to 0
    // and builds the menu.
    if (--iconCount <= 0) {
      createIcons();
    }
  }

  @Override
  public void requestFailed(CacheResponse response) {
    if (--iconCount <= 0) {
      createIcons();
    }
  }

  @Override
  public void processResponse(CacheResponse response) {
    // Only stores the drawable; the menu is built later, once the callback count in
    // requestFinished or requestFailed reaches zero.
    icons.put(response.getURL(), Utils.getDrawable(response));
  }

  private void createIcons() {
    int length = items.size();
    Menu menu = navigationView.getMenu();
    // Clearing first keeps a rebuild, for example after reload, from adding items twice.
    menu.clear();
    LayoutInflater menuItemLayoutInflater = LayoutInflater.from(navigationView.getContext());
    JSONObject badgeConfig = (JSONObject) Config.opt("basement_menu.badge");
    SubMenu subMenu = null;

    for (int i = 0; i < length; i++) {
      JSONObject item = items.getJSONObject(i);
      // Each item without a jump_url opens a new submenu header. Later items go under the most
      // recent header; items before any header stay top-level.
      if (Utils.getAlternativeResourceUrl(item.opt("jump_url")) == null) {
        //a submenu header
        subMenu = menu.addSubMenu(item.getString("label"));
      } else {
        //a normal or submenu item
        Drawable icon = null;
        String imageName = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
        if (imageName != null) {
          icon = icons.get(imageName);
        }
        imageName = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
        if (imageName != null) {
          Drawable selectedIcon = icons.get(imageName);
          if (selectedIcon != null) {
            // The selected image shows while the item is checked or pressed. Otherwise the normal
            // icon shows, and it may be null if that image is missing.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_checked }, selectedIcon);
            states.addState(new int[] { android.R.attr.state_pressed }, selectedIcon);
            states.addState(StateSet.WILD_CARD, icon);
            icon = states;
          }
        }

        MenuItem menuItem;
        if (subMenu == null) {
          // The item's id is its index i in items, which onNavigationItemSelected and updateBadge
          // rely on. Headers also use up indices, so ids can have gaps.
          menuItem = menu.add(1, i, 0, item.getString("label")).setIcon(icon);
        } else {
          menuItem = subMenu.add(1, i, 0, item.getString("label")).setIcon(icon);
        }

        // Each item gets its own badge layout as its action view. updateBadge finds the item
        // through the menu, so it has to run after setActionView.
        View menuItemLayout = menuItemLayoutInflater.inflate(R.layout.drawer_item_badge, null);
        BadgeText badgeText = menuItemLayout.findViewById(R.id.badgeText);
        badgeText.setBadgeConfig(badgeConfig);
        menuItem.setActionView(menuItemLayout);
        updateBadge(i, item);

        menuItem.setCheckable(true);
      }
    }

    // Exclusive checking in group 1 means that checking one item unchecks the one checked before.
    menu.setGroupCheckable(1, true, true);
    // The rebuilt menu has nothing checked, so the current channel's item is checked again.
    checkChannelItem();
  }


  @Override
  public boolean onNavigationItemSelected(MenuItem menuItem) {
    drawerLayout.closeDrawers();
    menuItem.setChecked(true);
    // The item id is the index into items, so this relies on items not having been replaced since
    // the menu was built.
    JSONObject item = items.getJSONObject(menuItem.getItemId());
    navigationManager.handleUrl(Utils.getAlternativeResourceUrl(item.get("jump_url")));
    NotificationCenter.postNotification("basement_menu.select_item", "item_label", item.getString("label"));
    return true;
  }

  @NotificationMethod(messages = "history.channel_changed")
  public void onHistoryChannelChange(NotificationCenter.AppMessage message) {
    // The channel is stored as well as applied, so that later rebuilds in createIcons can check
    // its item again.
    channel = (String) message.extra.get("channel");
    checkChannelItem();
  }

  private void checkChannelItem() {
    // Only the first item whose name equals channel is checked. A null channel or no match leaves
    // the current check as it is.
    int length = (items == null ? 0 : items.length());
    for (int i = 0; i < length; i++) {
      JSONObject item = items.getJSONObject(i);
      String name = item.optString("name");
      if (name.equals(channel)) {
        setSelectedItemId(i);
        break;
      }
    }
  }

  @Override
  public void handleAction(String action, JSONObject parameters, Object tag, NavigationManager.ActionRequestListener listener) {
    // Both known actions answer OK to the listener; any other action answers NOT_FOUND.
    switch (action) {
      case "set_badge":
        // If no text is given, null is passed on to setBadge and then to the item's badge.
        setBadge(parameters.getString("name"), parameters.optString("text", null));
        CacheResponse.OK.notifyListener(listener);
        break;
      case "reload":
        // Pending icon requests from the previous load are cancelled and the menu is emptied (so
        // setBadge keeps badges for the rebuild) before items and icons are replaced.
        WebCache.getInstance().cancelAll(TAG);
        navigationView.getMenu().clear();
        items = Config.getAsMap().searchJSONArray("basement_menu.items");
        icons.clear();
        getImages();
        CacheResponse.OK.notifyListener(listener);
        break;
      default:
        CacheResponse.NOT_FOUND.notifyListener(listener);
        break;
    }
  }

  @Override
  public void onCancel() {

  }

  /**
   * The text is written into the item's JSON, so a menu built later shows it through createIcons'
   * call to updateBadge.
   */
  private void setBadge(String itemName, String text) {
    int length = (items == null ? 0 : items.length());
    for (int i = 0; i < length; i++) {
      JSONObject item = items.getJSONObject(i);
      String name = item.optString("name");
      if (name.equals(itemName)) {
        item.put("badge", text);
        // The menu is empty before the first build and during reload, and then no action view
        // exists yet to update.
        if (navigationView.getMenu().size() == 0) {
          // Setting the badge to be shown later, all items aren't set up yet
          return;
        }
        updateBadge(i, item);
        break;
      }
    }
  }

  private void updateBadge(int itemId, JSONObject item) {
    // itemId must belong to a menu item built by createIcons, because the badge view is that
    // item's action view.
    View menuItemLayout = navigationView.getMenu().findItem(itemId).getActionView();
    BadgeText badgeText = menuItemLayout.findViewById(R.id.badgeText);
    badgeText.setBadge(item.optString("badge", null));
  }
}
