/*
 * Abstract base for a search back end bound to an ActionBarController and action URL. Subclasses
 * handle text changes and supply a view, and search is an optional no-op hook. The EditText is set
 * after construction.
 */
package com.ralnotor.troposphere.actionbar;

import android.view.View;
import android.widget.EditText;

import com.ralnotor.troposphere.core.controllers.ActionBarController;

public abstract class SearchEngine {
    protected String mActionUrl;
    protected EditText mEditText;
    protected ActionBarController mController;

    public SearchEngine(final ActionBarController actionBarController, final String actionUrl) {
        mActionUrl = actionUrl;
        mController = actionBarController;
    }

    public void setEditText(final EditText editText) {
        mEditText = editText;
    }

    public abstract void onTextChange(String textChange);
    public void search(final String query) { }
    public abstract View getView();
}
