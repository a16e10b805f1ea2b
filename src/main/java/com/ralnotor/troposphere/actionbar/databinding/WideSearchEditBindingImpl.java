/*
 * Binds layout wide_search_edit: the constructor finds the close button and search field, tags the
 * root and marks the binding dirty with a rebind request. executeBindings only clears that dirty
 * flag, so hasPendingBindings stays true until it has run.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.ralnotor.troposphere.actionbar.R;

/** The layout has no variables or expressions, so there is nothing to bind. */
public class WideSearchEditBindingImpl extends WideSearchEditBinding {
    private long mDirtyFlags = -1;

    public WideSearchEditBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0, root.findViewById(R.id.search_close_button),
                root.findViewById(R.id.search_view));
        setRootTag(root);
        // Schedules the first executeBindings through requestRebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // The layout declares no variables, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
