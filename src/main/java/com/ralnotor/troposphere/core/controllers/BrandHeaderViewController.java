/*
 * Loads one configured background image and shows it in the logo view of the navigation drawer's
 * header. onNewJump queues the download only when no image is loaded and no request is pending.
 * resourceDownloaded puts the image in place. requestFailed clears the pending flag so that a
 * later jump tries again. Outside calls to cancelDownloadingResources do nothing, and the class
 * calls the base version itself when it is done.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.brandheaderview.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class BrandHeaderViewController extends BaseController<View> {

    /**
     * Set once the drawable is in the header. After that, onNewJump never requests the image
     * again.
     */
    protected boolean imageLoaded;
    /**
     * True from the moment the request is queued until requestFailed resets it. This keeps a
     * second jump from starting a duplicate download.
     */
    protected boolean requestStarted;

    public BrandHeaderViewController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        NavigationView navigationView = manager.getLayoutManager().getNavigationView();
        // createView runs again on every download, so the header at index 0 is reused and a second
        // header is never inflated.
        if (navigationView.getHeaderCount() == 0) {
            view = navigationView.inflateHeaderView(R.layout.brand_header_view);
        } else {
            view = navigationView.getHeaderView(0);
        }
    }

    @Override
    protected  void onNewJump(CacheResponse resource) {
        if (imageLoaded || requestStarted) {
            return;
        }
        // With no "background" entry in the config, no request is made and both flags stay false.
        JSONObject backgroundImage = Config.getJSONObject(getAddress("background"));
        if (backgroundImage == null) {
            return;
        }
        String backgroundUrl = Utils.getAlternativeResourceUrl(backgroundImage.get("url"));
        if (backgroundUrl == null) {
            return;
        }
        // The key "background" is how resourceDownloaded finds the image again through
        // getDrawable.
        addAsynchronousRequest(backgroundUrl, "background");
        downloadAdditionalResources();
        requestStarted = true;
    }

    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        Drawable background = getDrawable("background");
        // Gets or inflates the header so that view is set even if nothing built it before the
        // download finished.
        createView();
        ImageView logoImage = view.findViewById(R.id.logo);
        logoImage.setImageDrawable(background);
        // Calls the base class directly, because this class's own override is empty on purpose.
        super.cancelDownloadingResources();
        imageLoaded = true;
    }

    @Override
    public synchronized void cancelDownloadingResources() {
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Clearing the flag lets the next onNewJump issue the request again.
        requestStarted = false;
        super.cancelDownloadingResources();
    }
}
