package com.tencent.smtt.webview.api;

/**
 * Web 资源错误类
 * 封装了 Web 资源请求过程中的错误信息
 */
public abstract class WebResourceError {

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public abstract int getErrorCode();

    /**
     * 获取错误描述信息
     *
     * @return 错误描述信息
     */
    public abstract CharSequence getDescription();
}
