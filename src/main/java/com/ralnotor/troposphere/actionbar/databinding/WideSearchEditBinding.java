package com.ralnotor.troposphere.actionbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.R;

/**
 * Binding of layout/wide_search_edit.xml, written by hand as the data binding compiler would
 * generate it in a Gradle build.
 */
public abstract class WideSearchEditBinding extends ViewDataBinding {
    @NonNull
    public final View searchCloseButton;
    @NonNull
    public final EditText searchView;

    protected WideSearchEditBinding(Object bindingComponent, View root, int localFieldCount,
            View searchCloseButton, EditText searchView) {
        super(bindingComponent, root, localFieldCount);
        this.searchCloseButton = searchCloseButton;
        this.searchView = searchView;
    }

    /** Inflates the layout (not attached) and binds it through the app's DataBinderMapperImpl. */
    @NonNull
    public static WideSearchEditBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.wide_search_edit, null, false);
    }
}
