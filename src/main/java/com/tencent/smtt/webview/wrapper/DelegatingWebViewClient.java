/*
 * Abstract client that sets the inherited delegate in its constructor, so the base forwarding uses
 * it.
 */
package com.tencent.smtt.webview.wrapper;

import com.tencent.smtt.webview.api.WebViewClient;

public abstract class DelegatingWebViewClient extends WebViewClientBase {

    public DelegatingWebViewClient(WebViewClient delegate) {
        this.delegate = delegate;
    }
}
