/*
 * Declares an extension surface for a web view: calls dispatched by method name with Bundle
 * arguments, get/set pairs for chrome-client and view-client extensions, and getters for settings
 * and an extra Bundle.
 */
package com.tencent.smtt.extension.api;

import android.os.Bundle;

/**
 * x5 web view extension
 * */
public  interface WebViewExtension {

    /**
     * 按方法名调用扩展方法
     * @param methodName:             方法名
     * @param bundleExtra    :             方法需要的参数
     * @return :             调用结果
     * */
    public Object callExtensionMethod(String methodName, Bundle bundleExtra);

    WebChromeClientExtension getWebChromeClientExtension();
    void setWebChromeClientExtension(WebChromeClientExtension webChromeClientExtension);

    WebViewClientExtension getWebViewClientExtension();
    void setWebViewClientExtension(WebViewClientExtension webViewClientExtension);

    SettingsExtension getSettingsExtension();

    Bundle getExtraBundle();

}
