/*
 * Catches the jumps that no other controller showed and puts a centered text with the error title
 * and status code into the current page area, or the modal's.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.Gravity;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;

/**
 * Shows, in the page area, the responses no other controller handled: the error's title and its
 * status.
 */
public class ErrorController extends BaseController<TextView> {

    public ErrorController(NavigationManager manager) {
        super(manager);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // super keeps the page's metadata and URL before the view is built.
        super.handleJump(response);
        int status = response.getStatusCode();
        view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        // A 404 shows "Page not found" above "404"; a status of 0 shows "No connection" above "0".
        view.setText(Controller.getErrorTitle(status) + "\n" + status);
        manager.getLayoutManager().getPageLayout().addView(view);
        // Returning true marks the response as shown.
        return true;
    }
}
