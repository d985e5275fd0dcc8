package com.tencent.smtt.webview.api;

import java.io.InputStream;
import java.util.Map;

/**
 * WebResourceResponse类用于描述资源响应的内容和状态码
 * 由 shouldInterceptRequest(WebView, String) 返回
 */
public class WebResourceResponse {

    private String mimeType;
    private String encoding;
    private InputStream data;
    private int statusCode;
    private String reasonPhrase;
    private Map<String, String> responseHeaders;

    /**
     * 获取资源的MIME类型
     *
     * @return 资源的MIME类型，例如 "text/html"
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * 获取资源的编码方式
     *
     * @return 资源的编码方式,例如 "utf-8"
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * WebView 读取数据的接口
     *
     * @return 该资源的数据
     */
    public InputStream getData() {
        return data;
    }

    /**
     * 获取响应的状态码
     *
     * @return 响应的状态码
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 获取响应的原因短语
     *
     * @return 响应的原因短语
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /**
     * 获取响应的头部信息
     *
     * @return 响应的头部信息
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
