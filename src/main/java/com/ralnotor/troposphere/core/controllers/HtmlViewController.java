package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.views.HtmlView;

/**
 * Shows text/html pages in an HtmlView and hands the page's metadata on to every controller.
 */
public class HtmlViewController extends BaseController<HtmlView> {

    public HtmlViewController(NavigationManager manager) {
        super(manager);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        String contentType = response.getContentType();
        int status = response.getStatusCode();
        // Status 0: no connection, for the error controller like error statuses.
        if (status == 0 || status >= 400 || contentType == null || !contentType.startsWith("text/html")) {
            return false;
        }
        view = new HtmlView(this, response.getURL());
        view.loadDataWithBaseURL(response.getURL(), response.getStringValue(), "text/html", "utf-8", null);
        manager.getLayoutManager().getPageLayout().addView(view);
        manager.handleMetadata(response.getMetadata(), response.getURL());
        return true;
    }
}
