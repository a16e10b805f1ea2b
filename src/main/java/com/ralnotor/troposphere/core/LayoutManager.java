/*
 * Keeps a stack of page areas inside mainFrame: each jump adds a fresh FrameLayout on top,
 * LayoutAnimator slides it in, and when the slide ends the previous page is taken out of its
 * parent. A modal is a second area laid over the page and tracked in its own field, so
 * getPageLayout sends the next view into it and the page under it stays attached. Closing the
 * modal restores the overlay, drops the activity's modal back handler and posts app.hide_modal.
 * The constructor looks its views up by id in the activity, so the activity's layout must already
 * be set.
 */
package com.ralnotor.troposphere.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.models.DrawerMenu;
import com.ralnotor.troposphere.utils.AnimUtils;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.jsonmap.JSONObject;

/**
 * Owns the activity's layout: the page area with its transitions and modal, the overlay, the
 * toolbar and the drawer with its menu.
 */
public class LayoutManager {
    public enum OVERLAY_POSITION {
        BELOW_NAVBAR,
        FULLSCREEN
    }

    /**
     * Thrown when a modal page is asked for while a modal is already shown.
     */
    public static class IllegalModalStateException extends Exception {
        IllegalModalStateException(String message) {
            super(message);
        }
    }

    private final NavigationManager manager;
    private final TroposphereActivity activity;
    private final DrawerLayout drawerLayout;
    private final ActionBarDrawerToggle drawerToggle;
    private final NavigationView navigationView;
    private final ViewGroup toolbarLayout;
    private final FrameLayout mainFrame;
    private final FrameLayout overlayLayout;
    private final LayoutAnimator animator;

    private View page;
    private View modal;
    private int lastXPos;
    private int lastYPos;

    public LayoutManager(NavigationManager manager) {
        this.manager = manager;
        activity = (TroposphereActivity) manager.getContext();
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        navigationView = activity.findViewById(R.id.navigation_view);
        toolbarLayout = activity.findViewById(R.id.toolbar_parent);
        mainFrame = activity.findViewById(R.id.main_frame);
        overlayLayout = activity.findViewById(R.id.overlay_frame);
        // The NavigationManager is the animator's listener, so it is told each time a transition
        // ends.
        animator = new LayoutAnimator(manager);

        // With the drawer unlocked, a person can open and close it by swiping as well as through
        // the toggle.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        // Registering the toggle as a drawer listener keeps its toolbar icon in step with the
        // drawer; syncDrawer refreshes it on demand.
        drawerLayout.addDrawerListener(drawerToggle);

        // Without a basement_menu entry no item listener is set on the navigation view.
        JSONObject menuConfig = Config.getJSONObject("basement_menu");
        if (menuConfig != null) {
            navigationView.setNavigationItemSelectedListener(
                    new DrawerMenu(menuConfig, manager, drawerLayout, navigationView));
        }
    }

    /**
     * Puts a new, empty page area in front for the jump's state. A "modal" transition opens it
     * over the current page; any other jump closes an open modal first.
     */
    public void startMainTransition(JSONObject state) throws IllegalModalStateException {
        // The check runs before any view is added, so a rejected modal leaves the layout as it
        // was.
        boolean toModal = isTransitionModal(state);
        if (toModal && isModalMode()) {
            throw new IllegalModalStateException("A modal is already shown");
        }
        JSONObject transition = state.optJSONObject("transition");
        // With no transition, or no type in it, type is null; LayoutAnimator matches none of its
        // names then and slides the page in from the right.
        String type = transition == null ? null : transition.optString("type", null);

        FrameLayout newPage = new FrameLayout(activity);
        // The color is used only when stored as an Integer; a string or other value leaves the new
        // page without a background.
        if (transition != null && transition.get("color") instanceof Integer) {
            newPage.setBackgroundColor((Integer) transition.get("color"));
        }
        // Added last, the new area is drawn above everything already in mainFrame.
        mainFrame.addView(newPage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (toModal) {
            modal = newPage;
            // The modal covers what the overlay shows (search results) until it closes.
            overlayLayout.setVisibility(View.INVISIBLE);
            NotificationCenter.postNotification("app.show_modal");
            // No old page is given, so the page under the modal stays. The back handler is set
            // only once the slide-in ends, and when the manager allows dismissal it reloads
            // History.CURRENT_URL rather than removing the modal itself.
            animator.animate(null, newPage, "modal", () ->
                    activity.setModalBackHandler(() -> {
                        if (manager.isModalDismissable()) {
                            manager.handleUrl(History.CURRENT_URL);
                        }
                    }));
            return;
        }
        // The old page is taken before page changes; an open modal is removed at once with no
        // animation, while the old page goes only when the new one has slid in.
        View oldPage = page;
        if (isModalMode()) {
            removeModal();
        }
        // page changes before the animation ends, so getPageLayout returns the new area at once.
        page = newPage;
        animator.animate(oldPage, newPage, type, null);
    }

    /**
     * Closes the modal and shows the page under it again.
     */
    public void removeModal() {
        // Calling this with no modal open does nothing and posts no notification.
        if (modal == null) {
            return;
        }
        clearParentView(modal);
        modal = null;
        overlayLayout.setVisibility(View.VISIBLE);
        activity.setModalBackHandler(null);
        NotificationCenter.postNotification("app.hide_modal");
    }

    public boolean isModalMode() {
        return modal != null;
    }

    /**
     * The page area the current jump's view goes in: the modal's while one is shown.
     */
    public ViewGroup getPageLayout() {
        // Before the first transition, page is still null, so this returns null.
        return (ViewGroup) (modal != null ? modal : page);
    }

    public static boolean isTransitionModal(JSONObject state) {
        // search reads the nested transition.type path; only the exact string "modal" matches.
        return state != null && "modal".equals(state.search("transition.type"));
    }

    public boolean isAnimating() {
        return animator.isAnimating();
    }

    /**
     * Shows view in the overlay; BELOW_NAVBAR places it topMargin pixels from the top.
     */
    public void setOverlay(View view, OVERLAY_POSITION position, boolean animated, int topMargin) {
        // The overlay holds one view at a time; the previous one is removed first.
        clearOverlay();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // FULLSCREEN ignores topMargin and fills the overlay.
        if (position == OVERLAY_POSITION.BELOW_NAVBAR) {
            params.topMargin = topMargin;
        }
        overlayLayout.addView(view, params);
        overlayLayout.setVisibility(View.VISIBLE);
        if (animated) {
            AnimUtils.fadeIn(view, 200, 0, null);
        }
    }

    public void clearOverlay() {
        overlayLayout.removeAllViews();
    }

    public ViewGroup getToolbarLayout() {
        return toolbarLayout;
    }

    public View findViewById(int id) {
        return activity.findViewById(id);
    }

    public FrameLayout getMainFrame() {
        return mainFrame;
    }

    public FrameLayout getOverlayLayout() {
        return overlayLayout;
    }

    public void hideKeyboard() {
        View focus = activity.getCurrentFocus();
        // With no focused view the keyboard is left as it is; clearing focus after hiding it keeps
        // the field from holding focus.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }

    public void setSoftInputMode(int mode) {
        activity.getWindow().setSoftInputMode(mode);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    public void syncDrawer() {
        drawerToggle.syncState();
    }

    /**
     * The cast truncates toward zero, so a touch at 12.9 is stored as 12.
     */
    public void setLastTouch(float x, float y) {
        lastXPos = (int) x;
        lastYPos = (int) y;
    }

    public int getLastXPos() {
        return lastXPos;
    }

    public int getLastYPos() {
        return lastYPos;
    }

    /**
     * Removes the view from its parent, if it has one.
     */
    public static void clearParentView(View view) {
        // It is static so LayoutAnimator can remove the old page without a LayoutManager; a view
        // with no parent is left alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
