package com.tencent.smtt.webview.api;

/**
 * 一个用于终止任务的包装
 */
public abstract class WebViewAbortable {
    /**
     * 取消当前任务
     */
    public abstract void cancel();
}
