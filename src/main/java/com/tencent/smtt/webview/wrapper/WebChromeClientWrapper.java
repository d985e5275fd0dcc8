/*
 * Holds an optional WebChromeClient delegate, which the no-argument constructor leaves null until
 * setDelegate is called.
 */
package com.tencent.smtt.webview.wrapper;

import com.tencent.smtt.webview.api.WebChromeClient;

public class WebChromeClientWrapper implements WebChromeClient {
    protected WebChromeClient delegate;

    public WebChromeClientWrapper() {
    }

    public void setDelegate(WebChromeClient delegate) {
        this.delegate = delegate;
    }

}
