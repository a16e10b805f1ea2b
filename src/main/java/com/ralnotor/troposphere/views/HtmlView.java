package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.HtmlLog;

/**
 * A page's WebView. Links open through the NavigationManager; debug builds add HtmlLog's source
 * button once the view has its width.
 */
@SuppressLint("ViewConstructor")
public class HtmlView extends WebView {
    public final BaseController<?> controller;
    public final String baseUrl;
    private boolean logViewAdded;

    public HtmlView(BaseController<?> controller, String baseUrl) {
        super(controller.getActivity());
        this.controller = controller;
        this.baseUrl = baseUrl;
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                controller.manager.handleUrl(url);
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && !logViewAdded && Utils.isDebugEnabled()) {
            logViewAdded = true;
            HtmlLog.INSTANCE.addLogView(this);
        }
    }
}
