/*
 * Loads an image by URL through the web cache and passes the result to the action bar controller
 * as its background. The request starts inside the constructor, so creating an instance is enough
 * to begin loading. cancel() stops that same request.
 */
package com.ralnotor.troposphere.actionbar;

import android.graphics.drawable.Drawable;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.ActionBarController;

public class BackgroundUpdater extends WebCache.AsyncRequestAdapter {
    private ActionBarController mController;
    private CacheRequest mRequest;

    public BackgroundUpdater(ActionBarController controller, String url) {
        this.mController = controller;
        // Passing this as the callback sends the finished response to requestFinished below.
        this.mRequest = new CacheRequest(url, this);
        mRequest.execute();
    }

    @Override
    public void requestFinished(CacheResponse response) {
        // background image
        Drawable drawable = (Drawable)response.getValue();
        this.mController.setBackground(drawable);
    }
    
    public void cancel() {
        this.mRequest.cancel();
    }
}
