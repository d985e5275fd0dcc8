package com.tencent.smtt.webview.api;

/**
 * WebView 客户端回调接口
 */
public interface WebViewClient {

    /**
     * 拦截资源请求
     *
     * @param webView 发起请求的 WebView
     * @param url     请求的 URL
     * @return 资源响应，为 null 时由 WebView 自行加载
     */
    WebResourceResponse shouldInterceptRequest(WebView webView, String url);

    /**
     * 加载出错时回调
     *
     * @param webView     出错的 WebView
     * @param errorCode   错误码
     * @param description 错误描述
     * @param failingUrl  出错的 URL
     */
    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);
}
