/*
 * Handles only the "share" action: it reads a url and a title from the action data and posts a
 * task to TroposphereActivity.handler. That task opens the system chooser with a plain-text send
 * intent. Any other action string is ignored.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Intent;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class ShareActionsController extends BaseController {

    public ShareActionsController(NavigationManager manager) {
        super(manager);
    }

    @Override
    public void handleAction(String action, final JSONObject actionData, Object requestData, NavigationManager.ActionRequestListener actionRequestListener) {
        if (action.equals("share")) {
            final String url = actionData.optString("url");
            final String title = actionData.optString("title");

            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The shared text is the title, one space, then the url; for example, title
                    // "News" and url "u" give "News u".
                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", title, url));
                    shareIntent.setType("text/plain");
                    getActivity().setPrestitialAllowed(false);

                    // The chooser's heading is a localized label that Config looks up at the
                    // address getAddress builds from the key.
                    String shareLabel = Config.getString(getAddress("lang.label.android_share_with"));
                    startActivity(Intent.createChooser(shareIntent, shareLabel));
                }
            });
        }
    }
}
