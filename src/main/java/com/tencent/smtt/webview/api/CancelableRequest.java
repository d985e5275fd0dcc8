package com.tencent.smtt.webview.api;

/**
 * 可取消当前操作的接口
 */
public interface CancelableRequest {

    /**
     * 取消当前操作
     */
    void cancel();
}
