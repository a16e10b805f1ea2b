/*
 * Defines a search bar view, with default behaviour that connects its EditText to a
 * SearchProvider. setProvider installs a text watcher, a focus listener and an editor-action
 * listener. Text changes go to the provider and post NotificationCenter events. Focus changes
 * update the controller's focus flags and either show the bar or call endSearch and then
 * onSearchEnded. endSearch restores back handling, the keyboard and the layout state, collapses
 * the bar and notifies the provider.
 */
package com.ralnotor.troposphere.actionbar;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;

public interface SearchBar {
    public ActionBarController getController();

    public EditText getSearchView();

    public Object getSearchContext();
    public void setSearchContext(Object context);

    public TextWatcher getTextListener();
    /**
     * Holds the watcher installed by setProvider, so that a later call can detach it first;
     * without it, watchers would stack up on each provider change.
     */
    public void setTextListener(TextWatcher listener);

    default void setProvider(SearchManager.SearchProvider searchProvider) {
        EditText searchView = getSearchView();

        TextWatcher listener = getTextListener();
        if (listener != null) {
            searchView.removeTextChangedListener(listener);
        }
        listener = new TextWatcher() {
            // Starts as false, so the first empty text posts "search.clear". Further empty changes
            // do not post it again until the text becomes non-empty.
            private boolean lastTextEmpty = false;
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NO-OP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    if (!lastTextEmpty) {
                        NotificationCenter.postNotification("search.clear");
                    }
                    lastTextEmpty = true;
                } else {
                    lastTextEmpty = false;
                }
                // The watcher is detached while the provider handles the text and re-attached
                // afterwards. Any edit made to the EditText during textChanged therefore does not
                // re-enter this method.
                searchView.removeTextChangedListener(this);
                // With no provider the text is not forwarded, but the clear notification and the
                // button update still run.
                if (searchProvider != null) {
                    searchProvider.textChanged(s.toString());
                }
                searchView.addTextChangedListener(this);
                SearchBar.this.updateClearButtonVisibility();
            }
        };
        this.setTextListener(listener);

        searchView.addTextChangedListener(listener);

        searchView.setOnFocusChangeListener((v, hasFocus) -> {
            ActionBarController controller = SearchBar.this.getController();
            // In modal mode, gaining focus only records both focus flags without showing the bar,
            // and losing focus ends the search without posting "search.cancel".
            if (controller.manager.getLayoutManager().isModalMode()) {
                if (hasFocus) {
                    controller.focusState = true;
                    controller.focusStateOnModalShow = true;
                } else {
                    SearchBar.this.endSearch(searchProvider);
                    SearchBar.this.onSearchEnded();
                }
            } else {
                // Outside modal mode, focusState mirrors the focus. Gaining focus shows the bar
                // and posts the navigation and search-view notifications. Losing focus posts a
                // cancel before ending the search.
                controller.focusState = hasFocus;
                if (hasFocus) {
                    SearchBar.this.show(searchProvider);
                    NotificationCenter.postNotification("navigation_bar.index");
                    NotificationCenter.postNotification("search.view");
                } else {
                    NotificationCenter.postNotification("search.cancel");
                    SearchBar.this.endSearch(searchProvider);
                    SearchBar.this.onSearchEnded();
                }
            }
        });

        searchView.setOnEditorActionListener((v, actionId, event) -> {
            if (searchProvider == null) {
                // Returning false leaves the action to the editor's default handling.
                return false;
            }
            switch (actionId) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_SEARCH:
                    searchProvider.search(searchView.getText().toString());
                    return true;
                // Done only hides the keyboard and does not submit a search.
                case EditorInfo.IME_ACTION_DONE:
                    ActionBarController controller = SearchBar.this.getController();
                    controller.manager.getLayoutManager().hideKeyboard();
                    return true;
            }

            // Other action ids fall back to checking for an Enter key event; a keyboard's Go or
            // Next comes without one.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                searchProvider.search(searchView.getText().toString());
                return true;
            }

            return false;
        });
    }

    public void setHint(CharSequence hint);
    public default void setSearchMode(String mode) {}
    public default void setBg(Drawable bg) {}
    public default void setLogoIcon(Drawable icon) {}
    public default void setSearchIcon(Drawable icon) {}

    public void show(SearchManager.SearchProvider provider);
    public void expand(boolean invalidateMenu, boolean focus);
    public void collapse(boolean changeCollapsed);
    public void clear();

    public default void onSearchEnded() {}
    public default void show() {}
    /**
     * Defaults to true; implementations override it to report otherwise.
     */
    public default boolean usesIcon() { return true; }
    public default boolean isIgnoringLogo() { return false; }

    /**
     * By default the back press is not consumed.
     */
    public default boolean onBackPressed() {
        return false;
    }

    public boolean hasFocus();

    public default void setSoftInputMode(int windowSoftInputMode) {
        getController().manager.getLayoutManager().setSoftInputMode(windowSoftInputMode);
    }

    public void updateClearButtonVisibility();

    /**
     * Tears down a search in a fixed order. Back handling returns to controller.manager, the
     * keyboard is hidden and the overlay is cleared. collapse(true) and the provider's endSearch
     * then run at once. The soft-input switch to adjust-resize is posted to run 150 ms later,
     * after those steps.
     */
    public default void endSearch(SearchManager.SearchProvider provider) {
        ActionBarController controller = getController();
        controller.getActivity().setBackHandler(controller.manager);
        SearchBarView.hideInputMethod(getSearchView());

        controller.manager.getLayoutManager().clearOverlay();
        controller.postDelayed(() -> {
            SearchBar.this.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }, 150);
        SearchBar.this.collapse(true);
        if (provider != null) {
            provider.endSearch();
        }
    }
}
