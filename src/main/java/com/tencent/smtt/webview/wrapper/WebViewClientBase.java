/*
 * Base WebViewClient that forwards request interception and error reports to an optional delegate,
 * and does nothing when none is set.
 */
package com.tencent.smtt.webview.wrapper;

import android.graphics.Bitmap;

import com.tencent.smtt.webview.api.WebResourceResponse;
import com.tencent.smtt.webview.api.WebView;
import com.tencent.smtt.webview.api.WebViewClient;

public abstract class WebViewClientBase implements WebViewClient {

    private boolean handled = false;

    protected WebViewClient delegate;

    public WebViewClientBase() {

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        if (delegate != null) {
            return delegate.shouldInterceptRequest(webView, url);
        }
        // Without a delegate the result is null rather than a response.
        return null;
    }

    /**
     * Empty and not forwarded, unlike the two methods around it.
     */
    public void onPageStarted(WebView webView, int value1, int value2, String url, Bitmap bitmap) {

    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // With no delegate the error report is ignored.
        if (delegate != null) {
            delegate.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }
}
