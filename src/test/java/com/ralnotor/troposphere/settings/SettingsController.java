/*
 * A test controller typed on Mod, with two hooks a test can observe. invalidateViewCaches only
 * counts its calls in invalidations. handleAction answers through Utils.notifyAsyncListener with a
 * 200 response whose URL is the action and whose body is the params' JSON bytes.
 */
package com.ralnotor.troposphere.settings;

import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.ModController;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * A controller a test config names as "Settings": its Mod carries every kind of config field.
 */
public class SettingsController extends ModController<View, Mod> {
    public int invalidations;

    public SettingsController(NavigationManager manager) {
        super(manager);
    }

    @Override
    public void invalidateViewCaches() {
        invalidations++;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        Utils.notifyAsyncListener(listener, new CacheResponse(action, params.getBytes(), 200));
    }
}
