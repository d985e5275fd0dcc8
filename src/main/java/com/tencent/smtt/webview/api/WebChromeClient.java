package com.tencent.smtt.webview.api;

/**
 * WebView 浏览器界面回调接口
 */
public interface WebChromeClient {
}
