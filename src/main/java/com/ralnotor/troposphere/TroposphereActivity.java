package com.ralnotor.troposphere;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.ralnotor.troposphere.cache.CacheIO;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.expansion.apk.ExpansionApkDownloaderActivity;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The launcher activity. Once the start-up data is in place it creates the NavigationManager and
 * jumps to the first page; back presses, the options menu and touches are handed on to whoever
 * registered for them.
 */
public class TroposphereActivity extends ExpansionApkDownloaderActivity {
    /**
     * Runs work on the main thread.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    private NavigationManager navigationManager;
    private BackHandler backHandler;
    private BackHandler modalBackHandler;
    private MenuHandler menuHandler;
    private boolean prestitialAllowed = true;
    private boolean foreground;
    private boolean stopped;

    @Override
    protected void init() {
        setContentView(R.layout.activity_troposphere);
    }

    @Override
    protected long getApkFileSize() {
        return ((Number) Config.opt("expansion_file_size", 0)).longValue();
    }

    /**
     * Extracts the bundled databases first when they are not valid yet; extraction calls this
     * again when it is done.
     */
    @Override
    public void startApp() {
        if (!CacheIO.isDataValid()) {
            CacheIO.extractDatabases(this);
            return;
        }
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        navigationManager = new NavigationManager(this);
        navigationManager.initLayoutManager();
        NotificationCenter.postNotification("app.launch");

        String jumpUrl = getIntent().getStringExtra("jump_url");
        navigationManager.handleUrl(jumpUrl != null ? jumpUrl : Config.getInitialUrl(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String jumpUrl = intent.getStringExtra("jump_url");
        if (jumpUrl != null && navigationManager != null) {
            navigationManager.handleUrl(jumpUrl);
        }
    }

    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    public BackHandler getBackHandler() {
        return backHandler;
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    /**
     * A modal back handler takes back presses before the ordinary one; null removes it.
     */
    public void setModalBackHandler(BackHandler modalBackHandler) {
        this.modalBackHandler = modalBackHandler;
    }

    public void setMenuHandler(MenuHandler menuHandler) {
        this.menuHandler = menuHandler;
    }

    public void setPrestitialAllowed(boolean prestitialAllowed) {
        this.prestitialAllowed = prestitialAllowed;
    }

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onBackPressed() {
        if (modalBackHandler != null) {
            modalBackHandler.backPressed();
        } else if (backHandler != null) {
            backHandler.backPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuHandler != null) {
            menuHandler.createOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menuHandler != null && menu != null) {
            menuHandler.menuOpened(menu);
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Home toggles the drawer, or goes back when the toggle shows the back arrow; other items go
     * to the menu handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (navigationManager == null || navigationManager.getLayoutManager() == null
                    || !navigationManager.getLayoutManager().getDrawerToggle().onOptionsItemSelected(item)) {
                onBackPressed();
            }
            return true;
        }
        if (menuHandler != null) {
            menuHandler.menuItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (navigationManager != null && navigationManager.getLayoutManager() != null) {
            navigationManager.getLayoutManager().setLastTouch(ev.getX(), ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Releases the observers of the controllers (action hosts under their lowercased class names)
     * and of the drawer menu, so that a finished activity no longer answers messages.
     */
    @Override
    protected void onDestroy() {
        if (navigationManager != null) {
            JSONArray controllers = Config.getArray("controllers");
            for (int i = 0; controllers != null && i < controllers.length(); i++) {
                JSONObject entry = controllers.optJSONObject(i);
                NotificationCenter.unbind(navigationManager.getActionHandler(entry == null ? "" : entry.optString("class_name").toLowerCase()));
            }
            NotificationCenter.unbind(navigationManager.getActionHandler("basementmenu"));
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
        if (stopped) {
            stopped = false;
            NotificationCenter.postNotification("app.launch_from_background");
        }
    }

    @Override
    protected void onStop() {
        foreground = false;
        stopped = true;
        NotificationCenter.postNotification("app.exit_to_background");
        super.onStop();
    }
}
