package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.utils.Config;

import org.jsonmap.JSONObject;

/**
 * The bar at the bottom of the drawer shown when the config has "basement_menu.background_update":
 * it shows background_update.label (or the value itself when it is a string) in the menu's item
 * colour, and a tap runs every background update handler of the NavigationManager.
 */
public class BackgroundUpdateView extends AppCompatTextView {

    public BackgroundUpdateView(Context context) {
        super(context);
        Object config = Config.opt("basement_menu.background_update");
        setText(config instanceof JSONObject ? ((JSONObject) config).optString("label") : String.valueOf(config));
        setGravity(Gravity.CENTER);
        setTextColor(Config.optColor("basement_menu.item.font.color", "#696969"));
        setBackgroundColor(Config.optColor("basement_menu.background_color", "#FFFFFF"));
        setOnClickListener(v -> runHandlers());
    }

    private void runHandlers() {
        NavigationManager manager = findManager();
        if (manager == null) {
            return;
        }
        for (BackgroundUpdateHandler handler : manager.getBackgroundUpdateHandlers()) {
            handler.updateInBackground();
        }
    }

    /** The NavigationManager of the activity this view lives in (views may get a wrapped context). */
    private NavigationManager findManager() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof TroposphereActivity) {
                return ((TroposphereActivity) context).getNavigationManager();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
