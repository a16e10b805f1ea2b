/*
 * Runs the app's top toolbar. It builds the toolbar from the configured left and right button
 * lists, downloads their images along with a logo, a search icon and a background, and turns the
 * images into tinted BadgeButtons once the downloads finish. On each page jump or metadata update
 * it sets the title, the background and navigation bar colors, and the back-arrow or drawer
 * indicator. Each options-menu rebuild (createOptionsMenu, createUiMenu, layoutButtons) fills the
 * containers again from the configured buttons, filtered by the page's action items, and creates
 * or reuses a search bar when a "search" button is shown. Runtime actions change actionItems,
 * badges and buttonStates, then invalidate the menu so the next rebuild picks up the change.
 */
package com.ralnotor.troposphere.core.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.actionbar.BackgroundUpdater;
import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.actionbar.SearchBar;
import com.ralnotor.troposphere.actionbar.SearchBarView;
import com.ralnotor.troposphere.actionbar.WideSearchBar;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigBoolean;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigJSON;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.BadgeButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess", "MissingPermission"})
@TroposphereController
public class ActionBarController extends BaseController<Toolbar> implements MenuHandler, BackHandler {
    // Appended to a button name to key its downloaded drawable, and passed as the config field to
    // read. For button "cart", the key is "cartimage_normal_state".
    private static final String ITEM_NORMAL_SUFFIX = "image_normal_state";
    private static final String ITEM_SELECTED_SUFFIX = "image_selected_state";
    // Key under which createButtons stores the tinted drawable on the button's config object.
    // set_button_state builds it as state + "_processed", so state "image_normal_state" maps here.
    private static final String ITEM_NORMAL_SUFFIX_PROCESSED = "image_normal_state_processed";
    private static final String ITEM_SELECTED_SUFFIX_PROCESSED = "image_selected_state_processed";

    // Per-page overrides read from metadata "action_bar.action_items". Each entry is either a
    // plain string naming a button to show, or an object with name, visibility_criteria, hidden,
    // url, hint, provider and search_context. hide_button and show_button edit it in place, and
    // each update replaces it.
    private JSONArray actionItems;
    public ImageView logoView;
    private TextView titleView;
    public ViewGroup leftContainer;
    public ViewGroup rightContainer;
    public ViewGroup centerContainer;
    public ViewGroup searchContainer;
    public boolean focusState;
    public boolean focusStateOnModalShow;
    // When true, handleJump and onModalHide try to expand the search bar. It is set when startup
    // search criteria are configured, or after the app returns from the background later than
    // searchHideTime.
    public boolean forceFocusOnSearch;
    // Resolved jump_url values of the drawer ("basement_menu") items. Pages at these URLs show the
    // drawer indicator instead of a back arrow.
    private ArrayList<String> hamburgerLocations;

    // Last color given to the toolbar background. TRANSPARENT marks that no color has been set yet
    // or that a drawable background took over, and in both cases the next color change skips the
    // reveal animation.
    private int currentBackgroundColor;

    public Drawable backArrow;


    // Buttons built by createButtons, keyed by configured name. The same instances are moved
    // between containers on every menu rebuild.
    private HashMap<String, BadgeButton> actionButtons;
    // Badge texts kept apart from the buttons, so a badge set before its button exists is applied
    // when createButtons builds it.
    private HashMap<String, String> badges;

    private Drawable mBackground;
    private int backgroundColor;
    private int navigationBarColor;
    // Set by menuOpened so the next createOptionsMenu call is skipped once, then cleared.
    private boolean skipMenuCreation;
    // Drawables chosen through set_button_state. They take precedence over the selected_condition
    // logic in layoutButtons until the next jump clears them.
    private HashMap<String, Drawable> buttonStates;
    private long appExitTime;
    // Config value times 1000, compared against millisecond timestamps. The default of -1 leaves
    // the background/foreground observers unregistered.
    @ConfigInteger(isOptional = true, defaultValue = -1, path = "search_at_startup.hide_time", multiplier = 1000)
    private int searchHideTime;
    @ConfigJSON(isOptional = true, path = "search_at_startup.criteria")
    private JSONObject startupCriteria;
    @ConfigString(isOptional = true, path = "default_search_mode")
    private String defaultSearchMode;


    @ConfigArray(isOptional = true, path = "left_buttons")
    private JSONArray leftButtons;
    @ConfigArray(isOptional = true, path = "right_buttons")
    private JSONArray rightButtons;


    private Drawable logo;
    private Drawable searchIcon;

    // Config object of every configured button, keyed by name, including back and menu.
    // set_button_state reads processed drawables from it.
    private JSONObject allButtons;
    // Per-page title switch. It takes metadata "action_bar.show_title" and falls back to the
    // configured show_titles value.
    private boolean mResourceShowTitles;
    @ConfigBoolean(isOptional = true, defaultValue = true, path = "show_titles")
    private boolean mShowTitles;
    private SearchBar searchBar;
    // True while the current page sets neither a background image nor a color. Only then does
    // resourcesDownloaded apply the configured background image.
    private boolean mUseConfigBackground = true;
    private BackgroundUpdater mBackgroundUpdater;
    private SearchManager.SearchProvider searchProvider;


    public View mToolbarBackground;
    public View appBarLayout;

    public ActionBarController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        // Registers this controller as the activity's menu handler, so the activity's menu
        // callbacks reach createOptionsMenu, menuOpened and menuItemSelected.
        getActivity().setMenuHandler(this);
        actionButtons = new HashMap<>();
        badges = new HashMap<>();
        buttonStates = new HashMap<>();
        allButtons = new JSONObject();
        readHamburgerLocations();
        // Each message name listed under invalidate_messages is routed to onInvalidateMessage,
        // which rebuilds the menu.
        JSONArray names = Config.opt(getAddress("invalidate_messages"), null);

        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                String name = names.getString(i);
                NotificationCenter.addObserver(this, name, "onInvalidateMessage");
            }
        }

        forceFocusOnSearch = startupCriteria != null;

        // The background/foreground observers are only needed when a positive hide time is
        // configured.
        if (searchHideTime > 0) {
            NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunchFromBackground");
            NotificationCenter.addObserver(this, "app.exit_to_background", "onAppExitToBackground");
        }


        backgroundColor = Config.getColor(getAddress("navigation_subview.background_color"));
        // The back arrow is tinted once with the action_bar color and reused by setHomeUpIcon.
        backArrow = ContextCompat.getDrawable(BaseApp.getInstance(), R.drawable.ic_arrow_back_24dp);
        //noinspection ConstantConditions
        backArrow.setColorFilter(ContextCompat.getColor(BaseApp.getInstance(), R.color.action_bar), PorterDuff.Mode.SRC_ATOP);

        // Fallback navigation bar color used by update when a page does not set its own.
        navigationBarColor = Config.optColor(getAddress("android_navigation_bar_color"), "#000000");
    }

    @Override
    protected void createView() {
        // Both handleJump and resourcesDownloaded call this, so the view must be built only once.
        if (view != null) return;

        view = manager.getLayoutManager().getToolbarLayout().findViewById(R.id.toolbar);

        appBarLayout = getActivity().findViewById(R.id.app_bar_layout);
        appBarLayout.setVisibility(View.VISIBLE);
        mToolbarBackground = getActivity().findViewById(R.id.toolbar_background);
        // Fills the toolbar with the internal layout that holds the left, right, center and search
        // containers that are looked up next.
        inflate(R.layout.toolbar_internal, view, true);


        leftContainer = view.findViewById(R.id.left_container);
        rightContainer = view.findViewById(R.id.right_container);
        centerContainer = view.findViewById(R.id.center_container);
        searchContainer = view.findViewById(R.id.search_container);

        titleView = view.findViewById(R.id.title);
        JSONObject fontJson = Config.opt(getAddress("navigation_subview.title_font"), null);
        if (fontJson != null) {
            new Font(fontJson, false).setFont(titleView);
        }

        TroposphereActivity activity = getActivity();
        // The support action bar's own title is blanked because titles are shown in titleView
        // instead.
        activity.setSupportActionBar(view);
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle("");
            supportActionBar.show();
        }


        // The logo view is only added to the center container once a logo drawable has been
        // downloaded.
        logoView = new ImageView(activity);
        gatherResources();
    }

    @Override
    public boolean handleJump(final CacheResponse response) {
        // Button state overrides from set_button_state apply to one page only.
        buttonStates.clear();
        createView();
        super.handleJump(response);
        if (forceFocusOnSearch) {
            requestFocusOnSearch();
        }

        // In modal mode the home indicator of the underlying page is left untouched.
        if (manager.getLayoutManager().isModalMode()) {
            return false;
        }

        // A back arrow needs two things: history allows going back, and the target URL is not one
        // of the drawer's own destinations.
        setHomeUpIcon(manager.getHistory().isBackPossible(response) && !isHamburgerLocation(response.getURL()));
        return false;
    }

    @Override
    public void handleMetadata(JSONObject metadata, String baseUrl) {
        // Metadata that arrives in modal mode is ignored, so the previous page's metadata and
        // toolbar remain.
        if (manager.getLayoutManager().isModalMode()) {
            return;
        }

        this.metadata = metadata;
        this.baseUrl = baseUrl;

        update(metadata, baseUrl);
    }

    @Override
    public void createOptionsMenu(final Menu menu) {
        if (skipMenuCreation) {
            skipMenuCreation = false;
            return;
        }
        // Menu views must be changed on the main thread, so calls from other threads are posted to
        // the activity handler.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            createUiMenu(menu);
        } else {
            TroposphereActivity.handler.post(() -> createUiMenu(menu));
        }
    }

    @Override
    public void menuOpened(final Menu menu) {
        skipMenuCreation = true;
    }

    // With a drawer toggle, this switches between the drawer indicator and backArrow and re-syncs
    // the drawer. Without one, it shows or hides the up button instead.
    private void setHomeUpIcon(boolean backArrowNeeded) {
        ActionBarDrawerToggle actionBarDrawerToggle = manager.getLayoutManager().getDrawerToggle();
        if (actionBarDrawerToggle != null) {
            ActionBar supportActionBar = getActivity().getSupportActionBar();
            actionBarDrawerToggle.setDrawerIndicatorEnabled(!backArrowNeeded);
            if (supportActionBar != null) {
                supportActionBar.setHomeAsUpIndicator(backArrow);
            }
            manager.getLayoutManager().syncDrawer();
        } else {
            ActionBar supportActionBar = getActivity().getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setHomeButtonEnabled(backArrowNeeded);
                supportActionBar.setDisplayHomeAsUpEnabled(backArrowNeeded);
            }
        }
    }

    @NotificationMethod(messages = "nav_bar.set_title")
    public void setTitle(NotificationCenter.AppMessage message) {
        // Titles pushed by message are dropped while the page has titles turned off.
        if (!mResourceShowTitles) {
            return;
        }

        setTitle((String) message.extra.get("title"));
    }

    private void setTitle(final String title) {
        // Posted so that callers on any thread reach titleView on the UI thread. A null or empty
        // title becomes "".
        post(() -> {
            if (TextUtils.isEmpty(title)) {
                titleView.setText("");
            } else {
                titleView.setText(title);
            }
        });
    }

    @NotificationMethod(messages = {})
    public void onInvalidateMessage() {
        post(() -> getActivity().supportInvalidateOptionsMenu());
    }

    private void setTitle(JSONObject json) {
        // Looks up "action_bar.title" first, then the top-level "title", then falls back to "".
        // The text is rendered as HTML.
        String title = (String) Utils.getFromMap("action_bar.title", json);
        if (title == null) {
            title = json.optString("title", "");
        }

        titleView.setText(Html.fromHtml(title));
    }

    private void createUiMenu(Menu menu) {
        if (view == null) {
            return;
        }

        // Focus is captured before the containers are cleared, so a search bar rebuilt below can
        // be expanded again.
        boolean searchHasFocus = searchBar != null && searchBar.hasFocus();

        // Clean the left side
        leftContainer.removeAllViews();

        // Clean the right side
        rightContainer.removeAllViews();

        // The drawer arrow is tinted again on each rebuild so it matches the button tint.
        ActionBarDrawerToggle actionBarDrawerToggle = manager.getLayoutManager().getDrawerToggle();
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, R.color.action_bar));
        }

        // Uses non-short-circuit |= so that the right side is laid out even when the left side
        // already created the search bar.
        boolean isSearchCreated = layoutButtons(leftButtons, leftContainer, menu, searchHasFocus);
        isSearchCreated |= layoutButtons(rightButtons, rightContainer, menu, searchHasFocus);

        // The bar is dropped when neither side shows a "search" button on this page. Back goes to
        // the manager again, as when a search ends.
        if (!isSearchCreated && searchBar != null) {
            searchBar.clear();
            searchBar = null;
            getActivity().setBackHandler(manager);
        }

        // The logo is hidden either when the page asks for it or when the search bar takes the
        // logo's place.
        if (logoView != null) {

            int visibility = metadata.searchBoolean("action_bar.hide_logo", false) ? View.GONE : View.VISIBLE;

            if (searchBar != null && (searchBar.isIgnoringLogo())) {
                visibility = View.GONE;
            }

            logoView.setVisibility(visibility);
        }
    }

    @SuppressWarnings("RedundantCast")
    private boolean layoutButtons(JSONArray buttons, ViewGroup container, Menu menu, boolean hasFocus) {
        int numButtons = buttons == null ? 0 : buttons.size();
        int numActionItems = actionItems == null ? 0 : actionItems.length();
        boolean isSearchCreated = false;

        // layout buttons one by one following the ordering in buttons
        for (int i = 0; i < numButtons; i++) {
            JSONObject item = buttons.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String name = item.getString("name");
            String url = Utils.realUrl(item.optString("url"));
            // Without a matching action item, only buttons marked is_omnipresent are shown.
            boolean visible = item.optBoolean("is_omnipresent");

            // check for custom settings of this button added dynamically at runtime
            JSONObject match = null;
            // The first action item whose name matches decides. For example, a non-omnipresent
            // "cart" with actionItems ["cart"] becomes visible with no match. With
            // [{"name":"cart","hidden":true}] it is skipped. With a visibility_criteria, it shows
            // only if that Environment expression is true.
            for (int j = 0; j < numActionItems; j++) {
                JSONObject action = actionItems.optJSONObject(j);
                if (action != null) {
                    if (!action.getString("name").equals(name)) {
                        continue;
                    }
                    String condition = action.optString("visibility_criteria", null);
                    visible = condition == null || Environment.env.searchBoolean(condition, false);
                    if (action.optBoolean("hidden")) {
                        visible = false;
                    }

                    // override the default value even if criteria is not satisfied
                    url = action.optString("url", url);
                    match = action;
                } else if (actionItems.getString(j).equals(name)) {
                    visible = true;
                    match = null;
                } else {
                    continue;
                }
                break;
            }

            if (!visible) {
                continue;
            }

            // Both drawables are null if createButtons never processed this button, for example
            // because its normal image failed to download.
            Drawable normalState = (Drawable) item.get(ITEM_NORMAL_SUFFIX_PROCESSED);
            Drawable selectedState = (Drawable) item.get(ITEM_SELECTED_SUFFIX_PROCESSED);
            Drawable buttonState = buttonStates.get(name);

            // A runtime state from set_button_state wins. A button with no selected image just
            // uses its normal image. Otherwise a state list is built below.
            if (buttonState != null) {
                selectedState = buttonState;
            } else if (selectedState == null) {
                selectedState = normalState;
            } else {
                String condition = item.optString("selected_condition", null);
                boolean isConditionTrue = false;
                // The condition counts as true when the Environment value is Boolean true, or is
                // any non-null value of another type.
                if (condition != null) {
                    Object value = Environment.env.get(condition);
                    if (value != null) {
                        isConditionTrue = value instanceof Boolean ? (Boolean) value : true;
                    }
                }

                // setup button
                int[] pressedState = new int[]{
                        android.R.attr.state_pressed,
                        android.R.attr.state_enabled
                };

                int[] selectedStates = new int[]{
                        android.R.attr.state_selected,
                        android.R.attr.state_enabled
                };

                int[] normalStates = StateSet.WILD_CARD;

                // set the right drawables
                Drawable selected = normalState;
                Drawable normal = selectedState;
                if (isConditionTrue) {
                    selected = selectedState;
                    normal = normalState;
                }

                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(pressedState, normal);
                stateList.addState(selectedStates, normal);
                // The wildcard state is added last because StateListDrawable uses the first
                // matching entry, so an earlier wildcard would shadow pressed and selected.
                stateList.addState(normalStates, selected);
                selectedState = stateList;
            }

            // The search button is turned into a search bar rather than a BadgeButton.
            if (name.equals("search")) {
                showSearch(match, item, menu, selectedState, hasFocus);
                isSearchCreated = true;
                continue;
            } else {
                BadgeButton button = actionButtons.get(name);
                // No button exists for back, for menu, or for a button whose normal image was not
                // downloaded. Those are skipped.
                if (button == null) {
                    continue;
                }
                // The tag carries the URL that buttonClickListener opens, including any override
                // from an action item.
                button.setTag(url);
                button.setImageDrawable(selectedState);
                addButton(container, button);
            }
        }

        return isSearchCreated;
    }

    private void showSearch(JSONObject match, JSONObject item, Menu menu, Drawable selectedState, boolean hasFocus) {
        // "widesearch" selects WideSearchBar. Any other mode, including the default_search_mode
        // fallback or "" without metadata, selects SearchBarView.
        String searchMode = metadata == null ? "" : metadata.search("action_bar.mode", defaultSearchMode);
        Class<? extends SearchBar> searchBarClass;
        if ("widesearch".equals(searchMode)) {
            searchBarClass = WideSearchBar.class;
        } else {
            searchBarClass = SearchBarView.class;
        }

        // An existing bar of the same class is reused. A bar of the other class is cleared and
        // replaced.
        if (searchBar == null) {
            createSearchBar(searchBarClass);
        } else if (searchBarClass != searchBar.getClass()) {
            searchBar.clear();
            createSearchBar(searchBarClass);
        } else {
            searchBar.show();
        }

        // Restores the expanded state that was seen before the containers were rebuilt.
        if (hasFocus) {
            searchBar.expand(true, true);
        }

        searchBar.setSearchMode(searchMode);
        // Icon-style bars get an always-visible menu item with id search, which menuItemSelected
        // expands.
        if (searchBar.usesIcon()) {
            MenuItem searchItem = menu.add(1, R.id.search, 0, "");
            searchItem.setIcon(selectedState);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        String defaultHint = Config.opt(getAddress("lang.label.search"), "");
        // An action item's hint overrides lang.label.search, which falls back to "".
        String hint = match == null ? defaultHint : match.optString("hint", defaultHint);
        searchBar.setHint(Html.fromHtml(hint));

        String providerName = item.optString("provider", null);
        Object searchContext = item.opt("search_context");
        // The action item's search_context and provider override those of the button config.
        if (match != null && match.opt("search_context") != null) {
            searchContext = match.opt("search_context");
        }
        if (match != null) {
            providerName = match.optString("provider", providerName);
        }

        searchBar.setSearchContext(searchContext);
        SearchManager.SearchProvider provider = SearchManager.getInstance().getProvider(providerName);
        if (provider != null && searchBar != null) {
            // Switching to another provider clears the typed text, so a query meant for one
            // provider does not carry over to the next.
            if (provider != searchProvider) {
                searchBar.getSearchView().setText("");
            }
            searchProvider = provider;
            searchBar.setProvider(provider);
            // The provider's IME options are kept, and the extract UI is switched off so the
            // keyboard never opens a fullscreen edit field.
            searchBar.getSearchView().setImeOptions(provider.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        } else {
            if (providerName != null) {
                logf("provider is missing: %s", providerName);
            }
        }
    }

    private void createSearchBar(Class<? extends SearchBar> barClass) {
        logf("CreateBar: " + barClass.getSimpleName());
        if (barClass == SearchBarView.class) {
            searchBar = new SearchBarView(this);
        } else if (barClass == WideSearchBar.class) {
            searchBar = new WideSearchBar(this);
        }
        // The icons may still be null here. resourcesDownloaded sets them again once the downloads
        // finish.
        searchBar.setLogoIcon(logo);
        searchBar.setSearchIcon(searchIcon);
    }

    private void addButton(ViewGroup container, BadgeButton button) {
        // The same BadgeButton is reused across rebuilds and still sits in its old wrapper frame,
        // so it must be detached before being added again.
        LayoutManager.clearParentView(button);
        button.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;

        // Each button is wrapped in its own button_parent frame and centered in it.
        FrameLayout parent = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.button_parent, container, false);
        parent.addView(button, layoutParams);
        container.addView(parent);
    }

    @Override
    public void menuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            searchBar.expand(true, true);
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        if (mBackgroundUpdater != null) {
            mBackgroundUpdater.cancel();
            mBackgroundUpdater = null;
        }
    }

    // Queues the downloads that resourcesDownloaded later reads by key.
    private void gatherResources() {
        String[] suffixes = {ITEM_NORMAL_SUFFIX, ITEM_SELECTED_SUFFIX};

        if (leftButtons != null) {
            int count = leftButtons.size();
            for (int i = 0; i < count; i++) {
                JSONObject item = leftButtons.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String name = item.getString("name");
                allButtons.put(name, item);
                // Back and menu are recorded in allButtons but get no images, since the system
                // indicator draws them.
                if (name.equals("back") || name.equals("menu")) {
                    continue;
                }

                for (int k = 0; k < suffixes.length; k++) {
                    String suffix = suffixes[k];
                    // Requests both images from this button's config entry. For "cart" at left
                    // index 0, the keys are "cartimage_normal_state" and
                    // "cartimage_selected_state", read from "left_buttons[0]".
                    createDrawableRequest("left_buttons[" + i + "]", name + suffix, suffix);
                }
            }
        }

        if (rightButtons != null) {
            int count = rightButtons.size();
            for (int i = 0; i < count; i++) {
                JSONObject item = rightButtons.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String name = item.getString("name");
                allButtons.put(name, item);
                if (name.equals("back") || name.equals("menu")) {
                    continue;
                }
                for (int k = 0; k < suffixes.length; k++) {
                    String suffix = suffixes[k];
                    createDrawableRequest("right_buttons[" + i + "]", name + suffix, suffix);
                }
            }
        }

        String iconUrl = Utils.getAlternativeResourceUrl(Config.opt(getAddress("navigation_subview.action.icon")));
        if (iconUrl != null) {
            addAsynchronousRequest(iconUrl, "action_button");
        }

        // Background, logo and search icon are read from their config paths under the keys
        // "background", "logo" and "search_icon".
        createDrawableRequest("navigation_subview.background_image", "background", "url");
        createDrawableRequest("navigation_subview.logo", "logo", "icon");
        createDrawableRequest("search_subview", "search_icon", "search_field_icon");

        // Downloads start only when at least one request was queued.
        if (asyncStates != null && !asyncStates.isEmpty()) {
            downloadAdditionalResources();
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // A failure counts as a finished task, so resourcesDownloaded still runs once all tasks
        // end. Drawables that failed are then null.
        finishedTasksCount++;
        if (finishedTasksCount == totalTasksCount) {
            resourcesDownloaded();
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        // Downloads can finish before any jump has built the view.
        if (view == null) {
            createView();
        }

        logo = getDrawable("logo");
        searchIcon = getDrawable("search_icon");

        // Buttons can only be built now, because each one needs its downloaded images.
        createButtons(leftButtons);
        createButtons(rightButtons);

        if (logo != null) {
            logoView.setImageDrawable(logo);

            // The logo view is added only once, even if resources are downloaded again.
            if (logoView.getParent() == null) {
                centerContainer.addView(logoView);
            }
        }
        if (searchBar != null) {
            searchBar.setLogoIcon(logo);
            searchBar.setSearchIcon(searchIcon);
        }

        mBackground = getDrawable("background");
        // The configured background image applies only while the page has not set its own image or
        // color.
        if (mBackground != null && mUseConfigBackground) {
            setBackground(mBackground);
        }

        // Triggers createUiMenu so the new buttons are laid out.
        getActivity().supportInvalidateOptionsMenu();

        super.cancelDownloadingResources();
    }

    private void createButtons(JSONArray buttons) {
        if (buttons == null) {
            return;
        }

        int count = buttons.size();
        // Every button image is tinted with the same action_bar theme color.
        int themeColor = ContextCompat.getColor(BaseApp.getInstance(), R.color.action_bar);
        for (int i = 0; i < count; i++) {
            JSONObject item = buttons.optJSONObject(i);
            if (item == null) {
                continue;
            }

            String name = item.getString("name");
            if (name.equals("back") || name.equals("menu")) {
                continue;
            }
            Drawable normalImage = getDrawable(name + ITEM_NORMAL_SUFFIX);
            Drawable selectedImage = getDrawable(name + ITEM_SELECTED_SUFFIX);

            if (normalImage == null) {
                continue;
            }
            // The color filter is set on the downloaded drawable objects themselves.
            normalImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
            if (selectedImage != null) {
                selectedImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
            }

            // Stored on the button's config object, where layoutButtons and set_button_state read
            // them.
            item.put(ITEM_NORMAL_SUFFIX_PROCESSED, normalImage);
            item.put(ITEM_SELECTED_SUFFIX_PROCESSED, selectedImage);

            BadgeButton button = new BadgeButton(this, null, R.attr.toolbarNavigationButtonStyle);
            button.setBadgeConfig(Config.opt(getAddress("badge"), null));
            // Applies any badge set through set_badge before this button existed.
            button.setBadge(badges.get(name));

            String buttonTitle = item.optString("title", null);
            button.setContentDescription(buttonTitle);

            // Without a title, the button is sized to the image: the bitmap's pixel size for
            // BitmapDrawable, the minimum size for NinePatchDrawable, and wrap_content for
            // anything else.
            if (buttonTitle == null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                if (normalImage instanceof BitmapDrawable) {
                    params.width = ((BitmapDrawable) normalImage).getBitmap().getWidth();
                    params.height = ((BitmapDrawable) normalImage).getBitmap().getHeight();
                } else if (normalImage instanceof NinePatchDrawable) {
                    params.width = normalImage.getMinimumWidth();
                    params.height = normalImage.getMinimumHeight();
                }

                button.setLayoutParams(params);
            }

            // Replaces any earlier button stored under the same name.
            actionButtons.put(name, button);
            button.setTag(Utils.realUrl(item.optString("url")));
            button.setOnClickListener(buttonClickListener);
        }
    }


    @NotificationMethod(messages = {})
    public void onInvalidate() {
        post(() -> getActivity().supportInvalidateOptionsMenu());
    }

    private void update(JSONObject metadata, String baseUrl) {

        // Runtime hide and show changes are dropped here, because each update reads the list
        // afresh from metadata.
        actionItems = metadata.searchJSONArray("action_bar.action_items");
        // A null baseUrl, which onChangeUrl passes, refreshes only the action items and the title,
        // and leaves background, logo and navigation bar as they are.
        if (baseUrl != null) {
            mResourceShowTitles = metadata.searchBoolean("action_bar.show_title", mShowTitles);
            Object paths = metadata.search("action_bar.background_image.url");
            // The background image path is resolved against the page's base URL.
            String url = Utils.getAlternativeResourceUrl(paths, baseUrl);

            String backgroundColorValue = metadata.searchString("action_bar.background_color");
            int backgroundColor = this.backgroundColor;
            if (backgroundColorValue != null) {
                backgroundColor = Utils.string2color(backgroundColorValue);
            }

            if (url == null && backgroundColorValue == null) {
                mUseConfigBackground = true;
            } else {
                mUseConfigBackground = false;
            }

            // There are four cases. An image URL loads through BackgroundUpdater while the color
            // is set without clearing the toolbar drawable. A page color alone replaces the
            // toolbar drawable. With neither, the configured image is reapplied over the
            // configured color if it exists. Otherwise the configured color replaces the drawable.
            if (url != null) {
                mBackgroundUpdater = new BackgroundUpdater(this, url);
                setBackgroundColor(backgroundColor, false);
            } else {
                if (backgroundColorValue != null) {
                    setBackgroundColor(backgroundColor, true);
                } else if (mBackground != null) {
                    setBackground(mBackground);
                    setBackgroundColor(this.backgroundColor, false);
                } else {
                    setBackgroundColor(backgroundColor, true);
                }
            }

            if (logoView != null) {
                int visibility = metadata.searchBoolean("action_bar.hide_logo", false) ? View.GONE : View.VISIBLE;
                logoView.setVisibility(visibility);
            }

            // The page's navigation_bar_color wins. Otherwise the configured
            // android_navigation_bar_color, or black, is used.
            String baseNavigationBarColor = metadata.searchString("action_bar.navigation_bar_color");
            if (baseNavigationBarColor == null) {
                getActivity().getWindow().setNavigationBarColor(navigationBarColor);
            } else {
                getActivity().getWindow().setNavigationBarColor(Utils.string2color(baseNavigationBarColor));
            }
        }

        if (mResourceShowTitles) {
            setTitle(metadata);
        } else {
            setTitle("");
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    @NotificationMethod(messages = "bookmark.change_url")
    public void onChangeUrl(NotificationCenter.AppMessage message) {
        // Only actionItems and the title change for a bookmark URL change.
        update((JSONObject) message.extra.get("meta"), null);
    }

    @NotificationMethod(messages = {})
    public void onAppLaunchFromBackground() {
        // Nothing to refocus without a search bar.
        if (searchBar == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // For example, a hide_time of 30 gives 30000 ms, so a 45000 ms absence refocuses the
        // search and clears its text.
        if (currentTime - appExitTime > searchHideTime) {
            forceFocusOnSearch = true;
            requestFocusOnSearch();
            searchBar.getSearchView().setText("");
        }
    }

    @NotificationMethod(messages = {})
    public void onAppExitToBackground() {
        appExitTime = System.currentTimeMillis();
    }

    @NotificationMethod(messages = "app.show_modal")
    public void onModalShow() {
        // Saved so onModalHide can re-expand the search if it had focus when the modal opened.
        focusStateOnModalShow = focusState;
    }

    private void requestFocusOnSearch() {
        // When startup criteria exist, the Environment must meet them before focus is requested.
        if (startupCriteria != null) {
            if (!Environment.env.criteriaMet(startupCriteria)) {
                return;
            }
        }

        // Expands after 200 ms and checks searchBar again, since a menu rebuild in the meantime
        // may have dropped it.
        postDelayed(() -> {
            if (searchBar != null) {
                searchBar.expand(true, true);
            }
        }, 200);
    }

    @NotificationMethod(messages = "app.hide_modal")
    public void onModalHide() {
        // Re-expands either when focus is forced or when the search had focus before the modal
        // opened.
        if (forceFocusOnSearch || focusStateOnModalShow) {
            if (searchBar != null) {
                requestFocusOnSearch();
            }
        }
    }

    // Shared by all buttons. The URL is read from the view tag at click time, so setTag changes
    // take effect without a new listener.
    private View.OnClickListener buttonClickListener = view -> {
        String url = (String) view.getTag();
        if (url != null) {
            manager.handleUrl(url);
        }
    };

    @Override
    public void handleAction(String action, final JSONObject details, Object callbackContext, NavigationManager.ActionRequestListener listener) {
        switch (action) {
            // Ignored unless the button is on screen. The state string plus "_processed" selects a
            // stored drawable, and buttonStates keeps it across rebuilds until the next jump.
            case "set_button_state": {
                String name = details.getString("name");
                final BadgeButton button = actionButtons.get(name);
                if (button == null || button.getParent() == null) {
                    return;
                }

                String state = details.getString("state");
                JSONObject buttonInfo = allButtons.getJSONObject(name);
                Drawable drawable = (Drawable) buttonInfo.get(state + "_processed");
                buttonStates.put(name, drawable);
                button.setImageDrawable(drawable);
                break;
            }
            // The badge is stored even without a button, so createButtons can apply it later. The
            // view update is posted to the UI thread.
            case "set_badge": {
                String name = details.getString("name");
                String badge = details.optString("text", null);
                final BadgeButton button = actionButtons.get(name);
                badges.put(name, badge);

                if (button == null) {
                    return;
                }
                TroposphereActivity.handler.post(() -> button.setBadge(badge));
                break;
            }
            // An object entry gets hidden=true. A plain-string entry is removed and replaced by a
            // hidden object. A name with no entry gets a new hidden object appended. The menu
            // rebuild then applies it.
            case "hide_button": {
                String name = details.getString("name");
                View button = actionButtons.get(name);
                if (button == null) {
                    return;
                }

                if (actionItems == null) {
                    actionItems = new JSONArray();
                }

                int count = actionItems.length();
                boolean append = true;
                for (int i = 0; i < count; i++) {
                    JSONObject actionItem = actionItems.optJSONObject(i);
                    if (actionItem != null) {
                        if (actionItem.getString("name").equals(name)) {
                            actionItem.put("hidden", true);
                            append = false;
                            break;
                        }
                    } else if (actionItems.getString(i).equals(name)) {
                        actionItems.remove(i);
                        append = true;
                        break;
                    }
                }

                if (append) {
                    actionItems.put(new JSONObject("name", name, "hidden", true));
                }

                getActivity().supportInvalidateOptionsMenu();

                break;
            }
            // An object entry loses its hidden flag and takes the new url. A plain-string entry
            // becomes an object carrying the url. A name with no entry gets a new object added.
            // The change only applies if the button already exists.
            case "show_button": {
                String name = details.getString("name");
                View button = actionButtons.get(name);
                if (button == null) {
                    return;
                }

                button.setVisibility(View.VISIBLE);

                String url = details.optString("url", null);
                if (url != null) {
                    button.setTag(url);
                }

                if (actionItems == null) {
                    actionItems = new JSONArray();
                }
                int count = actionItems.length();
                for (int i = 0; i < count; i++) {
                    JSONObject actionItem = actionItems.optJSONObject(i);
                    if (actionItem != null) {
                        if (actionItem.getString("name").equals(name)) {
                            actionItem.remove("hidden");
                            if (url != null) {
                                actionItem.put("url", url);
                            }

                            getActivity().supportInvalidateOptionsMenu();
                            return;
                        }
                    } else if (actionItems.getString(i).equals(name)) {
                        actionItems.remove(i);
                        actionItems.add(new JSONObject("name", name, "url", url));

                        getActivity().supportInvalidateOptionsMenu();
                        return;
                    }
                }

                actionItems.add(new JSONObject("name", name, "url", url));

                getActivity().supportInvalidateOptionsMenu();
                break;
            }
            case "set_title":

                // Like the message version, this is ignored while titles are off.
                if (mResourceShowTitles) {
                    setTitle(details.getString("title"));
                }

                break;

        }
    }

    @Override
    public void backPressed() {
        // Assumes a search bar exists. The bar handles back first, and if it declines, only its
        // focus is cleared. createUiMenu hands back handling to the manager when the bar is
        // dropped.
        if (searchBar.onBackPressed()) {
            return;
        }
        searchBar.getSearchView().clearFocus();
    }

    @Override
    public void invalidateViewCaches() {
        super.invalidateViewCaches();
        // Drawer destinations are read again whenever view caches are reset.
        readHamburgerLocations();
    }

    private void readHamburgerLocations() {
        JSONArray items = Config.opt("basement_menu.items", null);
        // Without drawer items, the previous list, possibly null, is kept.
        if (items == null) {
            return;
        }
        hamburgerLocations = new ArrayList<>(items.size());
        for (JSONObject item : items.toJSONList()) {
            String location = Utils.getAlternativeResourceUrl(item.opt("jump_url"));
            // Drawer items without a resolvable jump_url are skipped.
            if (location == null) {
                continue;
            }
            hamburgerLocations.add(location);
        }
    }

    // Exact string comparison. With no drawer config every URL counts as non-drawer.
    private boolean isHamburgerLocation(String location) {
        if (hamburgerLocations == null) {
            return false;
        }
        for (String url : hamburgerLocations) {
            if (location.equals(url)) {
                return true;
            }
        }
        return false;
    }

    // Applies a drawable background to the search bar and the toolbar. currentBackgroundColor
    // becomes TRANSPARENT so the next color change is not animated.
    public void setBackground(Drawable background) {
        if (searchBar != null) {
            searchBar.setBg(background);
        }
        if (view != null) {
            view.setBackground(background);
        }
        currentBackgroundColor = Color.TRANSPARENT;
    }

    private void setBackgroundColor(int newColor, boolean full) {
        // A full change removes any drawable from the toolbar, so the color view behind it shows
        // through.
        if (full) {
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        mToolbarBackground.setBackgroundColor(newColor);

        // Animates only when the color really changes from an earlier real color.
        if (currentBackgroundColor != newColor && currentBackgroundColor != Color.TRANSPARENT) {
            int xPos = manager.getLayoutManager().getLastXPos();
            int yPos = manager.getLayoutManager().getLastYPos();
            // Radius is the larger distance from the last touch point to the top-left or top-right
            // corner. For width 1080 and touch at (200, 50), that is max(206, 881) = 881. Adding a
            // height of 168 gives an end radius of 1049, which covers the whole bar.
            int distanceToWall = (int) Math.max(
                    Math.sqrt(xPos * xPos + yPos * yPos),
                    Math.sqrt(
                            Math.pow((mToolbarBackground.getWidth() - xPos), 2) +
                                    Math.pow(yPos, 2)
                    )
            );
            float endRadius = distanceToWall + mToolbarBackground.getHeight();
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(mToolbarBackground, xPos, yPos, 1, endRadius);
            long duration = 250;
            anim.setDuration(duration);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The app bar takes the new color only after the reveal finishes.
                    appBarLayout.setBackgroundColor(newColor);
                }
            });
            anim.start();

            // A temporary overlay in the main frame reveals the same circle and fades out over the
            // same 250 ms, then removes itself.
            ViewGroup root = manager.getLayoutManager().getMainFrame();
            final View temp = getLayoutInflater().inflate(R.layout.color_reveal_layout, root, false);
            View tempColor = temp.findViewById(R.id.color);

            root.addView(temp);

            temp.animate().alpha(0).withEndAction(() ->
                    root.removeView(temp)
            ).setDuration(duration);

            ViewAnimationUtils.createCircularReveal(tempColor, xPos, yPos, 1, endRadius)
                    .setDuration(duration)
                    .start();
        }

        // Recorded so the next call can tell whether the color actually changed.
        currentBackgroundColor = newColor;
    }
}
