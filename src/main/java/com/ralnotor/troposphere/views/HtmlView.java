package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.HtmlLog;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A page's WebView. Links open through the NavigationManager; what the page loads itself (its
 * scripts' requests, images and frames) is answered by the WebCache. Debug builds add HtmlLog's
 * source button once the view has its width.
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

            /**
             * Runs off the main thread. "action:" URLs go to their protocol handler and wait for its
             * answer; the others (http(s), localstorage, the metadata search) come from WebCache.get.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                CacheResponse response;
                if (url.startsWith("action:")) {
                    BlockingQueue<CacheResponse> answer = new ArrayBlockingQueue<>(1);
                    new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
                        @Override
                        public void requestFinished(CacheResponse response) {
                            answer.offer(response);
                        }

                        @Override
                        public void requestFailed(CacheResponse response) {
                            answer.offer(response);
                        }
                    }).execute();
                    try {
                        response = answer.take();
                    } catch (InterruptedException e) {
                        return null;
                    }
                } else {
                    response = WebCache.getInstance().get(url);
                }
                String[] type = response.getContentType().split("(?i);\\s*charset=", 2);
                String encoding = type.length > 1 ? type[1].trim() : "utf-8";
                byte[] data = response.getData() == null ? new byte[0] : response.getData();
                int status = response.getStatusCode();
                // No connection (status 0): no body, which the page sees as a failed load.
                return status == 0 ? new WebResourceResponse(type[0].trim(), encoding, null)
                        : new WebResourceResponse(type[0].trim(), encoding, status,
                        status < 400 ? "OK" : Controller.getErrorTitle(status), response.getHeaders(),
                        new ByteArrayInputStream(data));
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
